/*
 * Runs an overlay and adaptive-resolution loop for one activity, and builds its settings dialog.
 * run() is a main-thread task that reschedules itself. It polls every 750 ms while the activity
 * window is visible and every 1000 ms while it is hidden, and stops once the activity is inactive.
 * On each pass it shows or hides a button popup per the current sample, derives fps from the
 * sample's counter and timestamp, shows an fps text popup when the saved settings ask for it, and
 * may step the render height through DisplayTuner. showSettings wires tab, spinner, reset and
 * apply listeners around a SettingsDialog. While settingsDialog is non-null, run() does no
 * adaptive stepping.
 */
package app.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class FpsMonitor implements Runnable {

    public final WeakReference<Activity> activityRef;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HandlerThread workerThread = new HandlerThread(StringDecoder.decode("6671605546574f4e44541213150a554246434255"));
    /**
     * Streak counters and timestamps for adaptive stepping, kept across run() passes.
     */
    public final Stats frameStats = new Stats();
    public final long startTime = SystemClock.elapsedRealtime();
    /**
     * run() copies this reference into a local once per pass, so all fields used in that pass come
     * from the same sample object.
     */
    public volatile FeatureFlags frameSample = new FeatureFlags();
    /**
     * Set to false while the window is detached or hidden, and back to true on the next visible
     * pass.
     */
    public volatile boolean running = true;
    /**
     * Refreshed from each sample's target and passed to SettingsDialog and LocalizedStrings for
     * label lookup.
     */
    public String targetName = StringDecoder.decode("4249");
    public PopupWindow fpsPopup;
    public PopupWindow frameTimePopup;
    /**
     * Stays non-null after showSettings; run() skips adaptive stepping while it is set.
     */
    public AlertDialog settingsDialog;
    public TextView fpsText;
    public Handler monitorHandler;
    /**
     * Last computed rate; it is kept unchanged when a pass yields no new delta.
     */
    public double fps;
    /**
     * Timestamp and counter of the previous sample with a positive timestamp, used as the baseline
     * for the next fps delta.
     */
    public long lastTimestamp;
    public long lastCounter;
    public long pendingTime;

    public FpsMonitor(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Nulling the fields makes the next visible run() pass create fresh popups.
     */
    public final void dismissPopups() {
        if (fpsPopup != null) {
            fpsPopup.dismiss();
            fpsPopup = null;
        }
        if (frameTimePopup != null) {
            frameTimePopup.dismiss();
            frameTimePopup = null;
        }
    }

    /**
     * Returns early while a dialog is already showing, so repeated taps don't stack dialogs.
     */
    public final void showSettings(Activity activity) {
        if (settingsDialog != null && settingsDialog.isShowing()) {
            return;
        }

        // Entries 0–3 are presets accepted by ModeSelectListener; entry 4 is the custom entry that
        // SpinnerItemListener selects after a manual change.
        String[] presetNames = new String[5];
        SettingsDialog settings = new SettingsDialog(activity, this.targetName, this.frameSample);
        Activity owner = settings.activity;
        int padding = DisplayUtil.dp(owner, 20);

        LinearLayout titleLayout = new LinearLayout(settings.themedContext);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setPadding(padding, DisplayUtil.dp(owner, 10), padding, 0);
        TextView headerView = settings.createLabel(StringDecoder.decode("66776c716e746e686909687560"), 14);
        headerView.setTextColor(Color.WHITE);
        headerView.setGravity(Gravity.RIGHT);
        titleLayout.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LocalizedStrings strings = settings.strings;
        TextView titleView = settings.createLabel(strings.getString(StringDecoder.decode("405546574f4e4454")), 20);
        titleView.setTextColor(Color.WHITE);
        titleLayout.addView(titleView);

        ContextThemeWrapper context = settings.themedContext;
        LinearLayout tabBar = new LinearLayout(context);
        Button mainTab = new Button(context);
        Button extraTab = new Button(context);
        mainTab.setText(strings.getString(StringDecoder.decode("4546544e44")));
        extraTab.setText(strings.getString(StringDecoder.decode("4643514649444243")));
        mainTab.setAllCaps(false);
        extraTab.setAllCaps(false);
        mainTab.setTextSize(13.0f);
        extraTab.setTextSize(13.0f);
        tabBar.addView(mainTab, new LinearLayout.LayoutParams(0, DisplayUtil.dp(owner, 40), 1.0f));
        tabBar.addView(extraTab, new LinearLayout.LayoutParams(0, DisplayUtil.dp(owner, 40), 1.0f));
        titleLayout.addView(tabBar);

        ScrollView scrollView = new ScrollView(context);
        LinearLayout content = new LinearLayout(settings.themedContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, 0, padding, DisplayUtil.dp(owner, 8));
        scrollView.addView(content);
        LinearLayout mainPage = new LinearLayout(settings.themedContext);
        mainPage.setOrientation(LinearLayout.VERTICAL);
        LinearLayout extraPage = new LinearLayout(settings.themedContext);
        extraPage.setOrientation(LinearLayout.VERTICAL);
        content.addView(mainPage);
        content.addView(extraPage);
        // Starts on the main page, matching the state TabSwitchListener sets for page 0.
        extraPage.setVisibility(View.GONE);
        mainTab.setEnabled(false);

        settings.autoBox = new CheckBox(context);
        settings.autoBox.setText(strings.getString(StringDecoder.decode("544f485078415754")));
        settings.autoBox.setTextSize(15.0f);
        SettingsState state = settings.state;
        settings.autoBox.setChecked(state.changed);
        mainPage.addView(settings.autoBox);

        String modeLabel = strings.getString(StringDecoder.decode("575542544253"));
        String resetKey = StringDecoder.decode("4a4e494e4a524a");
        presetNames[0] = strings.getString(resetKey);
        presetNames[1] = strings.getString(StringDecoder.decode("4b4850"));
        presetNames[2] = strings.getString(StringDecoder.decode("575542544253784a42434e524a"));
        presetNames[3] = strings.getString(StringDecoder.decode("575542544253784f4e404f"));
        presetNames[4] = strings.getString(StringDecoder.decode("44525453484a"));
        // The mode spinner uses group -1, a value outside the option indices the loop below
        // passes.
        settings.modeSpinner = settings.addSpinnerRow(mainPage, modeLabel, presetNames, state.mode, -1);
        extraPage.addView(settings.createLabel(strings.getString(StringDecoder.decode("4643514649444243784f4e4953")), 12));

        // Restricted options go on the extra page and all others on the main page, and each
        // spinner is stored by its option index.
        for (int index = 0; index < SettingsState.OPTIONS.length; index++) {
            OptionSpec option = SettingsState.OPTIONS[index];
            LinearLayout page = option.restricted ? extraPage : mainPage;
            int selected = option.indexOfValue(state.values[index]);
            String label = strings.getString(option.alias);
            String[] keys = option.labels;
            String[] names = new String[keys.length];
            for (int k = 0; k < keys.length; k++) {
                // Keys with this prefix are shown literally instead of being translated.
                names[k] = keys[k].startsWith(StringDecoder.decode("04")) ? keys[k].substring(1) : strings.getString(keys[k]);
            }
            // A saved value that isn't in the list gives -1 and selects the last, custom entry;
            // with 5 values the position becomes 4.
            int position = selected >= 0 ? selected : option.values.length - 1;
            Spinner spinner = settings.addSpinnerRow(page, label, names, position, index);
            settings.spinners[index] = spinner;
            // Option 1 also gets a numeric field, shown only when its saved value is not one of
            // the listed values.
            if (index == 1) {
                settings.numberField = new EditText(context);
                settings.numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                settings.numberField.setSingleLine(true);
                settings.numberField.setHint(strings.getString(StringDecoder.decode("44525453484a78415754")));
                settings.numberField.setText(String.valueOf(state.values[1]));
                settings.numberField.setVisibility(selected < 0 ? View.VISIBLE : View.GONE);
                page.addView(settings.numberField);
            }
            settings.spinners[index].setOnItemSelectedListener(new SpinnerItemListener(settings, index));
        }
        settings.modeSpinner.setOnItemSelectedListener(new ModeSelectListener(settings));
        mainPage.addView(settings.createLabel(strings.getString(StringDecoder.decode("4f4e4953")), 12));
        extraPage.addView(settings.createLabel(strings.getString(StringDecoder.decode("46434657534e5142784f4e4953")), 12));

        mainTab.setOnClickListener(new TabSwitchListener(mainPage, extraPage, mainTab, extraTab, scrollView, 0));
        extraTab.setOnClickListener(new TabSwitchListener(mainPage, extraPage, mainTab, extraTab, scrollView, 1));

        // Buttons are created with null listeners and rewired after show(). getButton returns the
        // buttons only once the dialog is shown, and a listener set directly on a button doesn't
        // auto-dismiss the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(titleLayout).setView(scrollView)
                .setNegativeButton(strings.getString(StringDecoder.decode("44464944424b")), null)
                .setNeutralButton(strings.getString(resetKey), null)
                .setPositiveButton(strings.getString(StringDecoder.decode("4657574b5e")), null).create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0xFF202124));
            window.setElevation(0.0f);
            // Gives the dialog window the same system UI visibility flags as the activity window.
            window.getDecorView().setSystemUiVisibility(owner.getWindow().getDecorView().getSystemUiVisibility());
        }
        dialog.show();
        // Sized after show() so the layout isn't replaced during showing. Width is min(540dp, 90%
        // of the activity's width) and height is 88% of its height; for example, a 1000 px wide
        // decor at 3x density gives min(1620, 900) = 900 px.
        if (window != null) {
            View ownerDecor = owner.getWindow().getDecorView();
            window.setGravity(Gravity.CENTER);
            window.setLayout(Math.min(DisplayUtil.dp(owner, 540), Math.round(ownerDecor.getWidth() * 0.9f)),
                    Math.round(ownerDecor.getHeight() * 0.88f));
        }
        // Runs after all spinners and the number field exist, since it updates them from state.
        settings.refresh();

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ResetClickListener(settings, scrollView));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new ApplyClickListener(settings, new WeakReference<>(owner), dialog));

        // Recording the dialog here is what pauses adaptive stepping in run().
        settingsDialog = dialog;
        dialog.setOnDismissListener(new DismissListener(this));
    }

    @Override
    public final void run() {
        // An inactive activity ends the loop, because this branch does not reschedule.
        Activity activity = activityRef.get();
        if (!DisplayUtil.isActive(activity)) {
            dismissPopups();
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        // While the window is detached or not visible, popups are removed and the check repeats
        // every second.
        if (!decorView.isAttachedToWindow() || decorView.getWindowVisibility() != View.VISIBLE) {
            running = false;
            dismissPopups();
            mainHandler.postDelayed(this, 1000L);
            return;
        }

        running = true;

        FeatureFlags sample = frameSample;
        String sampleTarget = sample.target;
        targetName = sampleTarget;
        String titleKey = StringDecoder.decode("405546574f4e4454");
        if (sample.enabled) {
            if (fpsPopup == null) {
                View decor = activity.getWindow().getDecorView();
                PopupWindow popupWindow = null;
                // If the decor is not attached yet, fpsPopup stays null and creation is retried on
                // the next pass.
                if (decor.isAttachedToWindow()) {
                    Button button = new Button(activity);
                    LocalizedStrings strings = LocalizedStrings.create(activity, sampleTarget);
                    button.setText(strings.getString(titleKey));
                    button.setTextSize(12.0f);
                    button.setAllCaps(false);
                    button.setTextColor(Color.WHITE);
                    button.setPadding(DisplayUtil.dp(activity, 4), 0, DisplayUtil.dp(activity, 4), 0);
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(0xDD151515);
                    background.setCornerRadius(DisplayUtil.dp(activity, 18));
                    background.setStroke(DisplayUtil.dp(activity, 1), Color.GRAY);
                    button.setBackground(background);

                    popupWindow = new PopupWindow(button, DisplayUtil.dp(activity, 96), DisplayUtil.dp(activity, 36), false);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(false);
                    button.setOnClickListener(new OverlayClickListener(this));
                    popupWindow.showAtLocation(decor, Gravity.BOTTOM | Gravity.LEFT, DisplayUtil.dp(activity, 8), DisplayUtil.dp(activity, 8));
                }
                fpsPopup = popupWindow;
            }

            // The label is looked up on every pass because targetName can change between samples.
            if (fpsPopup != null) {
                Button button = (Button) fpsPopup.getContentView();
                LocalizedStrings strings = LocalizedStrings.create(activity, targetName);
                button.setText(strings.getString(titleKey));
            }
        } else if (fpsPopup != null) {
            fpsPopup.dismiss();
            fpsPopup = null;
        }

        // Frames per second from the counter delta over the timestamp delta in nanoseconds.
        long timestamp = sample.timestamp;
        long previousTimestamp = lastTimestamp;
        // A rate needs an earlier baseline. On the first sample, a positive sample.fps is used
        // instead, and a counter that went backwards leaves fps unchanged.
        if (timestamp > previousTimestamp && previousTimestamp > 0L) {
            long counter = sample.counter;
            long previousCounter = lastCounter;
            if (counter >= previousCounter) {
                // Example: counter up 90 over a 1.5e9 ns timestamp gap gives 90 * 1e9 / 1.5e9 = 60
                // fps.
                fps = (counter - previousCounter) * 1.0E9d / (timestamp - previousTimestamp);
            }
        } else if (previousTimestamp == 0L && sample.fps > 0.0d) {
            fps = sample.fps;
        }
        // A zero timestamp is never stored, so the previous baseline survives samples without one.
        if (timestamp > 0L) {
            lastTimestamp = timestamp;
            lastCounter = sample.counter;
        }

        // Settings are reloaded on every pass, so changes saved from the dialog take effect
        // without restarting the loop.
        SettingsState state = DisplayTuner.loadSettings(activity);
        if (state.changed) {
            if (frameTimePopup == null) {
                fpsText = new TextView(activity);
                fpsText.setTextSize(12.0f);
                fpsText.setTextColor(Color.WHITE);
                fpsText.setGravity(Gravity.CENTER);
                fpsText.setBackgroundColor(0xAA151515);
                frameTimePopup = new PopupWindow(fpsText, DisplayUtil.dp(activity, 80), DisplayUtil.dp(activity, 24), false);
                frameTimePopup.setTouchable(false);
                frameTimePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                frameTimePopup.showAtLocation(decorView, Gravity.TOP | Gravity.LEFT, DisplayUtil.dp(activity, 8), DisplayUtil.dp(activity, 8));
            }
            // The displayed rate is floored at zero.
            fpsText.setText(String.format(Locale.ROOT, StringDecoder.decode("6177741d0702091741"), Math.max(0.0d, fps)));
        } else if (frameTimePopup != null) {
            frameTimePopup.dismiss();
            frameTimePopup = null;
        }

        // values[0] of 0 uses the full decor size. Otherwise it serves as the width and the
        // shorter decor side as the height. Example: values[0]=720 on a 2400x1080 decor gives
        // maxHeight 720; with 0 it gives 1080.
        int width = state.values[0];
        int height;
        if (width == 0) {
            width = decorView.getWidth();
            height = decorView.getHeight();
        } else {
            height = Math.min(decorView.getWidth(), decorView.getHeight());
        }

        int maxHeight = Math.min(width, height);
        int targetHeight = maxHeight;
        // A static limit left by an earlier step caps the target, so the next step starts from the
        // last applied height.
        int tuningLimit = DisplayTuner.resolutionLimit;
        if (tuningLimit > 0) {
            targetHeight = Math.min(tuningLimit, maxHeight);
        }

        int targetFrameRate = state.values[1];
        Display display = activity.getWindowManager().getDefaultDisplay();
        int refreshRate = Math.round(display.getRefreshRate());
        int displayCap = sample.cap;
        int divisor = (int) sample.getNumber(StringDecoder.decode("554f4e09745e49446e4953425551464b"), 0.0d);

        // Targets of 0 or below default to min(60, refresh). The result is capped by the display
        // rate when that reports at least 15 Hz. It is then capped by sample.cap if positive, or
        // else by refresh / divisor. Example: 120 Hz, target 144, divisor 3 gives 120, then
        // min(120, 40) = 40.
        int requestedRefreshRate = targetFrameRate <= 0 ? Math.min(60, refreshRate) : targetFrameRate;
        if (refreshRate >= 15) {
            requestedRefreshRate = Math.min(requestedRefreshRate, refreshRate);
        }
        if (displayCap > 0) {
            requestedRefreshRate = Math.min(requestedRefreshRate, displayCap);
        } else if (divisor > 0 && refreshRate >= 15) {
            requestedRefreshRate = Math.min(requestedRefreshRate, refreshRate / divisor);
        }

        int appliedHeight = targetHeight;
        Stats stats = frameStats;
        double currentFps = fps;
        long frameTime = sample.timestamp;

        // Stepping only runs when option 30 is positive, the sample's enabled flag is off, no
        // settings dialog is recorded and the window has focus; otherwise streaks reset.
        boolean samplingEnabled = state.values[30] > 0
                && !sample.enabled
                && settingsDialog == null
                && decorView.hasWindowFocus();

        // Steps the resolution down after repeated slow samples and up after repeated fast ones.
        if (samplingEnabled) {
            // Rates that are NaN, below 1 or above 300, or a requested rate under 15, reset the
            // streaks and skip stepping.
            if (!Double.isNaN(currentFps) && !(currentFps < 1.0d) && !(currentFps > 300.0d) && requestedRefreshRate >= 15) {
                // A timestamp no newer than the last counted one brings no new data, so it is not
                // counted twice.
                if (frameTime <= stats.lastSampleTime) {
                    appliedHeight = targetHeight;
                } else {
                    stats.lastSampleTime = frameTime;
                    // A change in the requested rate or in maxHeight restarts both streaks.
                    if (requestedRefreshRate != stats.refreshRate || maxHeight != stats.maxHeight) {
                        stats.stableCount = 0;
                        stats.slowCount = 0;
                        stats.refreshRate = requestedRefreshRate;
                        stats.maxHeight = maxHeight;
                    }

                    // Slow means below 80% of the requested rate and stable means at least 97%; at
                    // 60 Hz that is below 48 and at least 58.2.
                    int lowFrames = currentFps < requestedRefreshRate * 0.8d ? stats.slowCount + 1 : 0;
                    stats.slowCount = lowFrames;

                    int stableFrames = currentFps >= requestedRefreshRate * 0.97d ? stats.stableCount + 1 : 0;
                    stats.stableCount = stableFrames;

                    // Below 5 fps, 8 slow passes are needed instead of 4 before stepping down.
                    int lowFrameLimit = currentFps < 5.0d ? 8 : 4;
                    // A step is allowed only 12 s (in timestamp nanoseconds) after the last change
                    // recorded in stats.lastStepTime.
                    if (frameTime - stats.lastStepTime >= 12000000000L && (lowFrames >= lowFrameLimit || stableFrames >= 10)) {
                        // Steps down to the first candidate below the target that also fits
                        // maxHeight; from 1080 that is 900. A 360 target finds none and stays
                        // where it is.
                        if (lowFrames >= lowFrameLimit) {
                            int[] lowerCandidates = new int[]{900, 720, 540, 480, 360};
                            int fallback = targetHeight;
                            for (int candidate : lowerCandidates) {
                                if (candidate < targetHeight && candidate <= maxHeight) {
                                    fallback = candidate;
                                    break;
                                }
                            }
                            appliedHeight = fallback;
                        } else {
                            // Steps up to the first candidate above the target, capped at
                            // maxHeight. From 720 with max 1080 this gives 900; from 1080 with max
                            // 1080 it gives 1080, so nothing changes.
                            int[] higherCandidates = new int[]{480, 540, 720, 900, 1080, 1440, 2160};
                            int fallback = targetHeight;
                            for (int candidate : higherCandidates) {
                                if (candidate > targetHeight) {
                                    fallback = Math.min(candidate, maxHeight);
                                    break;
                                }
                            }
                            appliedHeight = fallback;
                        }

                        // Streaks reset whenever a step is considered, but the 12 s timer restarts
                        // only when the height actually changed.
                        stats.stableCount = 0;
                        stats.slowCount = 0;
                        if (appliedHeight != targetHeight) {
                            stats.lastStepTime = frameTime;
                        }
                    } else {
                        appliedHeight = targetHeight;
                    }
                }
            } else {
                stats.stableCount = 0;
                stats.slowCount = 0;
                stats.lastSampleTime = Math.max(stats.lastSampleTime, frameTime);
                appliedHeight = targetHeight;
            }
        } else {
            stats.stableCount = 0;
            stats.slowCount = 0;
            stats.lastSampleTime = Math.max(stats.lastSampleTime, frameTime);
        }

        // DisplayTuner is called only on a real change. The stored limit becomes the next pass's
        // targetHeight.
        if (appliedHeight != targetHeight) {
            DisplayTuner.resolutionLimit = appliedHeight;
            DisplayTuner.applyResolution(activity, state, appliedHeight);
        }

        // Reschedules the next poll; this is the only line that continues the loop while the
        // window is visible.
        mainHandler.postDelayed(this, 750L);
    }

}
