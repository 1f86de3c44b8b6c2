/*
 * Turns an array of integer settings kept in SharedPreferences into text console commands for a
 * GameActivity, a preferred display mode and a scaled render surface size. applySettings runs the
 * pipeline in a fixed order: load the settings, send the built commands that the current feature
 * flags allow, pick a refresh rate, apply or undo the setting-26 limit, then resize. loadSettings
 * and saveSettings share one preferences file whose schema number 2 marks the current key layout;
 * lower values trigger a one-time migration in startWatchers. The static limitApplied and
 * resolutionLimit fields carry state between calls. startWatchers registers an optional receiver,
 * starts monitoring and schedules delayed tasks through weak references to the activity.
 */
package app.alert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.epicgames.ue4.GameActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class DisplayTuner {
   /**
    * True only after a positive setting 26 has been sent, so the saved values are restored once
    * when the setting later drops to 0, not on every apply.
    */
   public static boolean limitApplied;
   /**
    * Used by applyResolution only while setting 30 is also positive; applySettings resets it to 0
    * whenever setting 30 is 0.
    */
   public static int resolutionLimit;

   /**
    * The activity must be a GameActivity, or the cast throws. A RuntimeException or
    * UnsatisfiedLinkError at any step skips all later steps of this call, and only the exception's
    * class name is logged.
    */
   public static void applySettings(Activity activity) {
      try {
         SettingsState settings = loadSettings(activity);
         FeatureFlags flags = ConfigStore.flags;
         GameActivity gameActivity = (GameActivity)activity;

         // Only commands whose first word is a name held in the flags, or one of two fixed names,
         // reach the engine; the rest are built but dropped.
         for(String command : buildConsoleCommands(settings)) {
            // Every built command must contain a space; without one, substring(0, -1) throws and
            // the catch below skips every later step of this apply.
            String name = command.substring(0, command.indexOf(' '));
            if (flags.hasFlag(name)
               || name.equals(StringDecoder.decode("53096a465f617774"))
               || name.equals(StringDecoder.decode("55096a465342554e464b7652464b4e535e6b4251424b"))) {
               gameActivity.nativeConsoleCommand(command);
            }
         }

         // Setting 1 is the requested rate, where 0 asks for the highest rate at the current
         // resolution; the result is the rate actually chosen.
         int refreshRate = applyRefreshRate(activity, settings.get(1));
         // The console limit is pushed only when any raw flag text is present.
         if (flags.rawFlags.length() > 0) {
            ConsoleCommands.applyConsoleLimit(gameActivity, refreshRate);
         }

         // Integer.MIN_VALUE in savedLimit means no earlier value was recorded, so there would be
         // nothing to restore later.
         if (flags.isEnabled(26)
            && flags.hasFlag(StringDecoder.decode("550974535542464a4e494009725442614e5f42437748484b744e5d42"))
            && ConfigStore.savedLimit != Integer.MIN_VALUE) {
            int limit = settings.get(26);
            String limitCommand = StringDecoder.decode("550974535542464a4e4940097748484b744e5d4207");
            // A positive limit sends two commands and arms the restore; 0 or below undoes it only
            // if a limit is currently applied.
            if (limit > 0) {
               gameActivity.nativeConsoleCommand(StringDecoder.decode("550974535542464a4e494009725442614e5f42437748484b744e5d420716"));
               gameActivity.nativeConsoleCommand(limitCommand + settings.get(26));
               limitApplied = true;
            } else if (limitApplied) {
               // restore the values that were active before the limit was applied
               gameActivity.nativeConsoleCommand(limitCommand + ConfigStore.savedLimit);
               gameActivity.nativeConsoleCommand(StringDecoder.decode("550974535542464a4e494009725442614e5f42437748484b744e5d4207") + ConfigStore.savedMode);
               limitApplied = false;
            }
         }

         // Setting 30 at 0 clears any resolution limit, so applyResolution ignores it.
         if (settings.get(30) == 0) {
            resolutionLimit = 0;
         }

         // Runs last so the surface size follows the refresh-rate and command changes made above.
         applyResolution(activity, settings, resolutionLimit);
         Log.i(
            StringDecoder.decode("6671605546574f4e4454121315"),
            settings + StringDecoder.decode("07554256524254534243774644421a") + refreshRate
         );
      } catch (RuntimeException | UnsatisfiedLinkError e) {
         // Failures are logged and never rethrown, so a caller can't tell whether the apply
         // finished.
         Log.w(StringDecoder.decode("667177425541121315"), StringDecoder.decode("4249404e49420749485307554246435e1d07").concat(e.getClass().getSimpleName()));
      }
   }

   /**
    * Delayed tasks get only a weak reference, so they don't keep a destroyed activity in memory.
    */
   public static void startWatchers(Activity activity) {
      WeakReference<Activity> reference = new WeakReference<>(activity);
      Handler handler = new Handler(Looper.getMainLooper());
      Intent intent = activity.getIntent();
      // The receiver is registered only when this extra is true; it defaults to false.
      if (intent.getBooleanExtra(StringDecoder.decode("46574c514e544e4849095646"), false)) {
         Context applicationContext = activity.getApplicationContext();
         SettingsReceiver receiver = new SettingsReceiver(reference);
         IntentFilter filter = new IntentFilter(StringDecoder.decode("48554009465157121315096677776b7e"));
         // On API 33 and above, registration goes through ReceiverCompat instead of the plain
         // call.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.register(applicationContext, receiver, filter);
         } else {
            applicationContext.registerReceiver(receiver, filter);
         }

         // After 600000 ms (10 minutes), a ReceiverRunnable holding the application context and
         // this receiver runs on the main looper.
         handler.postDelayed(new ReceiverRunnable(applicationContext, receiver), 600000L);
      }

      // This extra defaults to true; passing false skips the migration, the monitor and the
      // delayed tasks, but not the receiver.
      if (!intent.getBooleanExtra(StringDecoder.decode("46574c514e544e4849094b4850"), true)) {
         return;
      }

      // A schema below 2 makes loadSettings return migrated or default values; saving them writes
      // schema 2, so later loads read the new keys.
      if (activity.getSharedPreferences(StringDecoder.decode("465109405546574f4e4454121610"), Context.MODE_PRIVATE).getInt(StringDecoder.decode("54444f424a46"), 0) < 2) {
         saveSettings(activity, loadSettings(activity));
      }

      // The monitor is published through a weak reference before it is started, and it starts only
      // when its activity passes isReady.
      FpsMonitor monitor = new FpsMonitor(activity);
      DisplayUtil.current = new WeakReference<>(monitor);
      Activity monitored = monitor.activityRef.get();
      if (DisplayUtil.isReady(monitored)) {
         HandlerThread workerThread = monitor.workerThread;
         // The thread must be started before getLooper, which returns null for a HandlerThread
         // that hasn't started.
         workerThread.start();
         monitor.monitorHandler = new Handler(workerThread.getLooper());
         // Two 6-second delays: a mode-0 TaskRunnable on the worker thread and the monitor itself
         // on its main handler.
         monitor.monitorHandler.postDelayed(new TaskRunnable(monitor, 0), 6000L);
         monitored.getWindow().getDecorView().addOnAttachStateChangeListener(new AttachStateListener(monitor));
         monitor.mainHandler.postDelayed(monitor, 6000L);
      }

      long[] delays = new long[]{2000L, 6000L, 15000L, 30000L, 60000L, 120000L};

      // Six mode-2 tasks are posted at once, so each delay counts from this call: they fire 2, 6,
      // 15, 30, 60 and 120 seconds later.
      for(long delay : delays) {
         handler.postDelayed(new TaskRunnable(reference, 2), delay);
      }
   }

   /**
    * Each CommandChain.appendAndRestart call takes the pending builder, a value, the list and the
    * next command's prefix, and returns the builder that the chain's final value is appended to
    * before it is added. Values used as table indexes must lie in the table's range, or an
    * ArrayIndexOutOfBoundsException ends the build; applySettings catches it.
    */
   public static String[] buildConsoleCommands(SettingsState settings) {
      ArrayList<String> list = new ArrayList<>();
      int[] values = settings.values;
      int sampleSetting = values[2];
      int detailSetting = values[13];
      int qualitySetting = values[5];
      // Maps setting 2 to a count: 3 gives 2, 4 gives 4, 5 gives 8 and any other value gives 1.
      int sampleCount = sampleSetting == 3 ? 2 : sampleSetting == 4 ? 4 : sampleSetting == 5 ? 8 : 1;

      list.add(CommandChain.appendAndRestart(
            CommandChain.appendAndRestart(new StringBuilder(StringDecoder.decode("53096a465f61777407")), settings.values[1], list,
               StringDecoder.decode("550971745e494407")),
            settings.values[20], list, StringDecoder.decode("550963424146524b5361424653525542096649534e664b4e46544e494007"))
         .append(sampleSetting == 0 ? 0 : sampleSetting == 1 ? 1 : sampleSetting == 2 ? 2 : 3).toString());
      list.add(new StringBuilder(StringDecoder.decode("55096a48454e4b426a74666607")).append(sampleCount).toString());

      StringBuilder builder = CommandChain.appendAndRestart(new StringBuilder(StringDecoder.decode("5509774854537755484442545466667652464b4e535e07")),
         sampleSetting == 1 ? 2 : sampleSetting == 2 ? 3 : 0, list, StringDecoder.decode("550974535542464a4e4940096a4e57654e465407"));
      // Setting 3 selects from three floats, so 1 appends "1.0"; values outside 0..2 throw.
      list.add(builder.append((new float[]{2.5F, 1.0F, 0.0F})[settings.values[3]]).toString());

      builder = CommandChain.appendAndRestart(CommandChain.appendAndRestart(CommandChain.appendAndRestart(CommandChain.appendAndRestart(
         new StringBuilder(StringDecoder.decode("55096a465f66494e5448535548575e07")),
         settings.values[4], list, StringDecoder.decode("5509744f464348507652464b4e535e07")), (new int[]{0, 2, 3, 5})[qualitySetting], list,
         StringDecoder.decode("5509744f46434850096a465f754254484b52534e484907")), settings.values[6], list,
         StringDecoder.decode("5509744f46434850096a465f64746a754254484b52534e484907")), settings.values[6], list,
         StringDecoder.decode("5509744f4643485009634e5453464944427444464b4207"));
      list.add(builder.append((new float[]{0.4F, 0.7F, 1.0F})[settings.values[7]]).toString());

      builder = CommandChain.appendAndRestart(new StringBuilder(StringDecoder.decode("5509744f464348500964746a096a465f644654444643425407")),
         settings.values[8], list, StringDecoder.decode("5509714e4250634e5453464944427444464b4207"));
      list.add(builder.append((new float[]{0.55F, 0.9F, 1.2F})[settings.values[9]]).toString());

      // The table reverses the order: setting 10 of 0 sends 2 and setting 10 of 2 sends 0.
      builder = CommandChain.appendAndRestart(new StringBuilder(StringDecoder.decode("5509744c424b4253464b6a42544f6b6863654e465407")),
         (new int[]{2, 1, 0})[settings.values[10]], list,
         StringDecoder.decode("5509745346534e446a42544f6b6863634e5453464944427444464b4207"));
      list.add(builder.append((new float[]{2.5F, 2.0F, 1.0F})[settings.values[11]]).toString());

      builder = CommandChain.appendAndRestart(CommandChain.appendAndRestart(CommandChain.appendAndRestart(
         new StringBuilder(StringDecoder.decode("5509634253464e4b6a48434207")), settings.values[12],
         list, StringDecoder.decode("5509734849424a4657574255097652464b4e535e07")), (new int[]{0, 3, 5})[detailSetting], list,
         StringDecoder.decode("55096b4e404f5361524944534e48497652464b4e535e07")), detailSetting == 0 ? 0 : 1, list,
         StringDecoder.decode("5509624a4e535342557457465049754653427444464b4207"));
      // Setting 14 drives this float and the next chain's reversed integer, the raw value and its
      // float, so one index changes four commands.
      list.add(builder.append((new float[]{0.2F, 0.65F, 1.0F})[settings.values[14]]).toString());

      builder = CommandChain.appendAndRestart(CommandChain.appendAndRestart(
         new StringBuilder(StringDecoder.decode("5509774655534e444b426b6863654e465407")),
         (new int[]{2, 1, 0})[settings.values[14]], list, StringDecoder.decode("415f09694e4640465546097652464b4e535e6b4251424b07")),
         settings.values[14], list, StringDecoder.decode("41484b4e46404209634249544e535e7444464b4207"));
      list.add(builder.append((new float[]{0.25F, 0.65F, 1.0F})[settings.values[15]]).toString());

      // Setting 15 feeds this command and the previous one from the same table; setting 16 below
      // feeds two commands from different tables.
      list.add(new StringBuilder(StringDecoder.decode("405546545409634249544e535e7444464b4207"))
         .append((new float[]{0.25F, 0.65F, 1.0F})[settings.values[15]]).toString());

      list.add(new StringBuilder(StringDecoder.decode("41484b4e464042096b6863634e5453464944427444464b4207"))
         .append((new float[]{0.25F, 0.65F, 1.0F})[settings.values[16]]).toString());

      list.add(new StringBuilder(StringDecoder.decode("40554654540964524b4b634e5453464944427444464b4207"))
         .append((new float[]{0.5F, 0.75F, 1.0F})[settings.values[16]]).toString());

      builder = CommandChain.appendAndRestart(CommandChain.appendAndRestart(CommandChain.appendAndRestart(
         new StringBuilder(StringDecoder.decode("5509654b48484a7652464b4e535e07")),
         (new int[]{0, 3, 5})[settings.values[17]], list, StringDecoder.decode("5509634257534f6841614e424b437652464b4e535e07")), settings.values[18],
         list, StringDecoder.decode("55096a48454e4b4209734849424a4657574255614e4b4a07")), settings.values[19], list,
         StringDecoder.decode("5509634244464b096146434263525546534e48497444464b4207"));
      list.add(builder.append((new float[]{0.5F, 1.0F, 2.0F})[settings.values[21]]).toString());

      list.add(new StringBuilder(StringDecoder.decode("5509634244464b0961464342744455424249744e5d426a524b5307"))
         .append((new float[]{2.0F, 1.0F, 0.5F})[settings.values[22]]).toString());

      list.add(CommandChain.appendAndRestart(CommandChain.appendAndRestart(CommandChain.appendAndRestart(
         new StringBuilder(StringDecoder.decode("55096b4e404f53744f4641537652464b4e535e07")), settings.values[23], list,
         StringDecoder.decode("5509754241554644534e48497652464b4e535e07")), settings.values[24], list,
         StringDecoder.decode("5509744442494264484b485561554e4940427652464b4e535e07")), settings.values[25], list,
         StringDecoder.decode("55096849426155464a42734f554246436b464007")).append(settings.values[27] != 0 ? 0 : 1).toString());

      FeatureFlags flags = ConfigStore.flags;
      // Settings 28, 29 and 31 are sent raw, and only when the flag with the same index is
      // enabled, so the array length varies with the flags.
      if (flags.isEnabled(28)) {
         list.add(new StringBuilder(StringDecoder.decode("55096a48454e4b4209664a454e4249536844444b52544e48497652464b4e535e07"))
            .append(settings.values[28]).toString());
      }

      if (flags.isEnabled(29)) {
         list.add(new StringBuilder(StringDecoder.decode("55096a48454e4b4209774e5f424b7755484d42445342437542414b4244534e48497652464b4e535e07"))
            .append(settings.values[29]).toString());
      }

      if (flags.isEnabled(31)) {
         list.add(new StringBuilder(StringDecoder.decode("550961484007")).append(settings.values[31]).toString());
      }

      // This fixed command is always last.
      list.add(StringDecoder.decode("55096a465342554e464b7652464b4e535e6b4251424b0715"));
      return list.toArray(new String[list.size()]);
   }

   /**
    * Among modes with the current physical size, a rate more than 0.5 Hz under the target scores
    * 10000 minus the rate. Any other rate scores itself plus 0.01, plus 1000 if it isn't within
    * 0.02 of a whole multiple of the target. The lowest score wins, and ties keep the earlier
    * mode. Target 60 with 60, 90 and 120 Hz scores 60.01, 1090.01 and 120.01, so 60 wins; target
    * 90 with 60 and 120 scores 9940 and 1120.01, so 120 wins.
    */
   public static int applyRefreshRate(Activity activity, int requested) {
      Display display = activity.getWindowManager().getDefaultDisplay();
      Display.Mode currentMode = display.getMode();
      int target = requested == 0 ? getMaxRefreshRate(activity) : requested;
      float bestScore = Float.MAX_VALUE;
      Display.Mode bestMode = currentMode;

      for(Display.Mode mode : display.getSupportedModes()) {
         if (mode.getPhysicalWidth() == currentMode.getPhysicalWidth() && mode.getPhysicalHeight() == currentMode.getPhysicalHeight()) {
            float rate = mode.getRefreshRate();
            float score = 0.01F + rate;
            if (rate + 0.5F < target) {
               score = 10000.0F - rate;
            } else {
               float ratio = rate / target;
               if (Math.abs(ratio - Math.round(ratio)) > 0.02F) {
                  score += 1000.0F;
               }
            }

            if (score < bestScore) {
               bestScore = score;
               bestMode = mode;
            }
         }
      }

      WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
      // The window attributes are written only when the chosen mode differs, which avoids a
      // needless relayout.
      if (attributes.preferredDisplayModeId != bestMode.getModeId()) {
         attributes.preferredDisplayModeId = bestMode.getModeId();
         activity.getWindow().setAttributes(attributes);
      }

      // When the requested rate evenly divides the chosen mode's rate, the request is returned
      // instead: 30 on a 120 Hz mode returns 30, but 45 returns 120 because 120 % 45 is 30.
      int rounded = Math.round(bestMode.getRefreshRate());
      if (requested > 0 && requested <= rounded && rounded % requested == 0) {
         rounded = requested;
      }

      return rounded;
   }

   /**
    * Starts from the display's reported rate, so the result is never below it, then takes the
    * highest rate among modes that match the current resolution.
    */
   public static int getMaxRefreshRate(Activity activity) {
      Display display = activity.getWindowManager().getDefaultDisplay();
      float maxRate = display.getRefreshRate();
      Display.Mode currentMode = display.getMode();

      for(Display.Mode mode : display.getSupportedModes()) {
         if (mode.getPhysicalWidth() == currentMode.getPhysicalWidth() && mode.getPhysicalHeight() == currentMode.getPhysicalHeight()) {
            float rate = mode.getRefreshRate();
            maxRate = Math.max(maxRate, rate);
         }
      }

      return Math.round(maxRate);
   }

   public static SettingsState loadSettings(Activity activity) {
      SharedPreferences prefs = activity.getSharedPreferences(StringDecoder.decode("465109405546574f4e4454121610"), Context.MODE_PRIVATE);
      SettingsState settings = new SettingsState();
      // Schema 2 or above reads one key per option, falling back to each option's default; the
      // mode is clamped to 0..4 and defaults to 4.
      if (prefs.getInt(StringDecoder.decode("54444f424a46"), 0) >= 2) {
         for(int i = 0; i < SettingsState.OPTIONS.length; ++i) {
            settings.set(i, prefs.getInt(new StringBuilder(StringDecoder.decode("5178")).append(SettingsState.OPTIONS[i].name).toString(), SettingsState.OPTIONS[i].defaultValue));
         }

         settings.mode = Math.max(0, Math.min(4, prefs.getInt(StringDecoder.decode("575542544253"), 4)));
      } else {
         // migrate values stored by the older preference format
         String legacyKey = StringDecoder.decode("4f424e404f53");
         // Without the legacy key, nothing is migrated and the new object's defaults are returned.
         if (prefs.contains(legacyKey)) {
            settings.set(0, prefs.getInt(legacyKey, 360));
            settings.set(1, prefs.getInt(StringDecoder.decode("415754"), 60));
            int sampleValue = prefs.getBoolean(StringDecoder.decode("4646"), false) ? 3 : 0;
            int[] values = settings.values;
            values[2] = sampleValue;
            // The stored boolean is inverted and defaults to true, so a missing key yields 0; the
            // result also serves as the fallback for settings 14 and 15.
            int invertedFlag = !prefs.getBoolean(StringDecoder.decode("42414142445354"), true) ? 1 : 0;
            values[13] = invertedFlag;
            values[12] = invertedFlag;
            // Index 1 of the float table used for setting 3 sends 1.0.
            values[3] = 1;
            settings.set(14, prefs.getInt(StringDecoder.decode("574655534e444b4254"), invertedFlag));
            settings.set(15, prefs.getInt(StringDecoder.decode("514240425346534e4849"), invertedFlag));
            int sharedFlag = prefs.getBoolean(StringDecoder.decode("434e545346494442"), false) ? 1 : 0;
            // These writes go straight into the array and bypass set, unlike the set calls above.
            values[9] = sharedFlag;
            values[10] = sharedFlag;
            values[11] = sharedFlag;
            // Setting 5 becomes 0 or 1, and setting 6 becomes 512 when it is 1, otherwise 256.
            values[6] = (values[5] = prefs.getBoolean(StringDecoder.decode("544f4643485054"), false) ? 1 : 0) > 0 ? 512 : 256;
            settings.mode = 4;
         }
      }

      // Read in both branches, so even migrated settings carry the stored flag.
      settings.changed = prefs.getBoolean(StringDecoder.decode("544f485078415754"), false);
      return settings;
   }

   /**
    * Does nothing until the decor view has a size. Setting 0 caps the short side and 0 means
    * native; it is never allowed above the screen, so there is no upscaling. A 2400x1080 view with
    * setting 0 at 720 gives scale 0.667 and a 1600x720 surface.
    */
   public static void applyResolution(Activity activity, SettingsState settings, int limit) {
      GameActivity gameActivity = (GameActivity)activity;
      View decorView = gameActivity.getWindow().getDecorView();
      int width = decorView.getWidth();
      int height = decorView.getHeight();
      if (width > 0 && height > 0) {
         int shortSide;
         if (settings.get(0) == 0) {
            shortSide = Math.min(width, height);
         } else {
            shortSide = Math.min(settings.get(0), Math.min(width, height));
         }

         // The limit applies only when both it and setting 30 are positive.
         if (limit > 0 && settings.get(30) > 0) {
            shortSide = Math.min(shortSide, limit);
         }

         if (ConfigStore.flags.hasFlag(StringDecoder.decode("55096a48454e4b42644849534249537444464b42614644534855"))) {
            // Sends the short side as a fraction of 720, so 540 sends 0.75.
            gameActivity.nativeConsoleCommand(new StringBuilder(StringDecoder.decode("55096a48454e4b42644849534249537444464b4261464453485507")).append(shortSide / 720.0F).toString());
         }

         float scale = (float)shortSide / Math.min(width, height);
         // keep both dimensions even and at least 2
         int scaledWidth = Math.max(2, Math.round(width * scale / 2.0F) * 2);
         int scaledHeight = Math.max(2, Math.round(height * scale / 2.0F) * 2);
         gameActivity.AndroidThunkJava_UseSurfaceViewWorkaround();
         gameActivity.AndroidThunkJava_SetDesiredViewSize(scaledWidth, scaledHeight);
         String message = new StringBuilder(StringDecoder.decode("575542544253075452454a4e535342431c0745524141425507")).append(scaledWidth)
            .append(StringDecoder.decode("5f")).append(scaledHeight).toString();
         Log.i(StringDecoder.decode("667177425541121315"), message);
      }
   }

   /**
    * Always writes schema 2, so the migration path in loadSettings runs at most once. Each value
    * passes through SettingsState.storedValue before it is written.
    */
   public static void saveSettings(Activity activity, SettingsState settings) {
      SharedPreferences prefs = activity.getSharedPreferences(StringDecoder.decode("465109405546574f4e4454121610"), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit().putInt(StringDecoder.decode("54444f424a46"), 2)
         .putInt(StringDecoder.decode("575542544253"), settings.mode).putBoolean(StringDecoder.decode("544f485078415754"), settings.changed);

      for(int i = 0; i < SettingsState.OPTIONS.length; ++i) {
         editor.putInt(new StringBuilder(StringDecoder.decode("5178")).append(SettingsState.OPTIONS[i].name).toString(), SettingsState.storedValue(i, settings.values[i]));
      }

      // apply updates the in-memory preferences at once and writes to disk in the background, so a
      // loadSettings right after sees the new values.
      editor.apply();
   }

   /**
    * Each dimension falls back on its own: a view of width 0 and height 1080 reports fallbackWidth
    * by 1080.
    */
   public static void updateSurfaceSize(GameActivity activity, int fallbackWidth, int fallbackHeight) {
      View decorView = activity.getWindow().getDecorView();
      int width = decorView.getWidth();
      int height = decorView.getHeight();
      int surfaceWidth = fallbackWidth;
      if (width > 0) {
         surfaceWidth = width;
      }

      int surfaceHeight = fallbackHeight;
      if (height > 0) {
         surfaceHeight = height;
      }

      activity.nativeSetSurfaceViewInfo(surfaceWidth, surfaceHeight);
   }
}
