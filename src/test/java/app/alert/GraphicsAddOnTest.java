/*
 * Robolectric tests that start the game activity with the add-on and move simulated time forward.
 * Each test writes the engine state file that the reader polls, advances the clock, and checks
 * what follows. The checks cover the console commands logged by the game activity, the overlay
 * text, the adaptive render height, the settings dialog and the QA broadcast. The @Before step
 * resets the statics in ConfigStore and DisplayTuner so that state read in one test does not carry
 * into the next.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.epicgames.ue4.GameActivity;
import com.game.plugin.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The add-on as the engine's GameActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsAddOnTest {
    /**
     * Names of the two commands sent whatever the engine flags are, compared with the names that
     * commands() collects.
     */
    static final String FIXED_LIMIT = StringDecoder.decode("53096a465f617774");
    static final String FIXED_MATERIAL = StringDecoder.decode("55096a465342554e464b7652464b4e535e6b4251424b");

    @Before
    public void resetEngineState() {
        ConfigStore.flags = new FeatureFlags();
        // MIN_VALUE tells readState that the engine's own limit has not been captured yet.
        ConfigStore.savedLimit = Integer.MIN_VALUE;
        DisplayTuner.resolutionLimit = 0;
        DisplayTuner.limitApplied = false;
    }

    /**
     * Replaces the JSON that the reader takes as the engine's state.
     */
    static void state(String json) throws Exception {
        Files.write(new File(Host.app().getFilesDir(), TaskRunnable.STATE_FILE).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    static Activity startGame(Intent intent) throws Exception {
        return Host.run(intent.setClass(Host.app(), GameActivity.class), Duration.ZERO, false);
    }

    /** The console commands that reached the engine stand-in, in order. */
    static List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameActivity")) {
            // 21 is the length of 'nativeConsoleCommand ' including its space, so only the command
            // text is kept.
            if (item.msg.startsWith("nativeConsoleCommand ")) commands.add(item.msg.substring(21));
        }
        return commands;
    }

    static Set<String> names(List<String> commands) {
        Set<String> names = new HashSet<>();
        // Keeps the text before the first space, so 'r.MobileMSAA 4' gives r.MobileMSAA.
        for (String command : commands) names.add(command.substring(0, command.indexOf(' ')));
        return names;
    }

    @Test
    public void savedSettingsReachTheEngineFromTwoSecondsOnlyWhereFlagged() throws Exception {
        // Timestamps are in nanoseconds, so 1000000000 is one second of engine time, with 60
        // frames counted.
        state("{\"flags\":\"r.MobileMSAA,r.Streaming.MipBias\",\"timestamp\":1000000000,\"counter\":60}");
        startGame(new Intent());
        // At 1.5 s nothing has been sent yet. The saved settings go out at the 2 s mark, which the
        // next step checks.
        Host.advance(Duration.ofMillis(1500));
        assertTrue(commands().isEmpty());
        Host.advance(Duration.ofMillis(500));
        // Before the reader's first look at 6 s the engine has no flags: only the fixed two.
        assertEquals(new HashSet<>(Arrays.asList(FIXED_LIMIT, FIXED_MATERIAL)), names(commands()));
        // By 15 s the reader has taken the flags, so the two flagged options are sent as well.
        Host.advance(Duration.ofSeconds(13));
        assertEquals(new HashSet<>(Arrays.asList(FIXED_LIMIT, FIXED_MATERIAL, "r.MobileMSAA", "r.Streaming.MipBias")), names(commands()));
    }

    @Test
    public void overlayButtonAndFpsTextFollowTheEngineState() throws Exception {
        state("{\"enabled\":true,\"target\":\"en\",\"timestamp\":1000000000,\"counter\":60}");
        Activity game = startGame(new Intent());
        // The test relies on saving a default state with changed set for the overlay button to
        // appear by 7 s.
        SettingsState showFps = new SettingsState();
        showFps.changed = true;
        DisplayTuner.saveSettings(game, showFps);
        Host.advance(Duration.ofSeconds(7));
        assertTrue(Host.screen().contains("Graphics"));
        // 45 frames in 0.75 s
        state("{\"enabled\":true,\"target\":\"en\",\"timestamp\":1750000000,\"counter\":105}");
        Host.advance(Duration.ofMillis(1500));
        // The expected rate from the two samples is (105 - 60) / 0.75 = 60.0. It is formatted with
        // Locale.ROOT so the decimal sign does not depend on the device.
        assertTrue(Host.screen().contains(String.format(Locale.ROOT, StringDecoder.decode("6177741d0702091741"), 60.0)));
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void repeatedSlowSamplesStepTheRenderHeightDown() throws Exception {
        Activity game = startGame(new Intent());
        SettingsState adaptive = new SettingsState();
        // The state is saved with option 0 at 1080 and option 30 at 1, the values under which slow
        // samples must lower the height.
        adaptive.set(0, 1080);
        adaptive.set(30, 1);
        DisplayTuner.saveSettings(game, adaptive);
        Host.advance(Duration.ofSeconds(6));
        // 20 fps against 60 Hz, a sample a second, past the first 12 s of engine time
        for (int second = 13; second <= 18; second++) {
            // Appending nine zeros to the second gives whole seconds in nanoseconds: 13 gives
            // 13000000000 with counter 260.
            state("{\"timestamp\":" + second + "000000000,\"counter\":" + second * 20 + "}");
            Host.advance(Duration.ofSeconds(1));
        }
        // After six slow seconds the limit stands at 540. The logged view size of 540x960 keeps
        // the 9:16 shape of the 720x1280 screen.
        assertEquals(540, DisplayTuner.resolutionLimit);
        assertTrue(ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(item -> item.msg.endsWith("SetDesiredViewSize 540x960")));
    }

    /** Starts the game with this engine state and opens the settings through the overlay button. */
    static SettingsDialog openSettings(String engineState) throws Exception {
        state(engineState);
        startGame(new Intent());
        Host.advance(Duration.ofSeconds(7));
        FpsMonitor monitor = DisplayUtil.current.get();
        // Clicking the popup's content view should open the dialog once the looper has settled.
        monitor.fpsPopup.getContentView().performClick();
        Host.settle();
        AlertDialog dialog = monitor.settingsDialog;
        assertTrue(dialog.isShowing());
        // The positive button's listener is an ApplyClickListener whose owner is the
        // SettingsDialog, which gives the test its widgets.
        return ((ApplyClickListener) shadowOf(dialog.getButton(DialogInterface.BUTTON_POSITIVE)).getOnClickListener()).owner;
    }

    @Test
    public void settingsDialogSavesAndAppliesAChosenPreset() throws Exception {
        SettingsDialog settings = openSettings("{\"enabled\":true,\"flags\":\"r.MobileMSAA\",\"timestamp\":1000000000,\"counter\":60}");
        FpsMonitor monitor = DisplayUtil.current.get();
        // Mode spinner index 3 is expected to be saved as mode 3, with option 0 at 1080.
        settings.modeSpinner.setSelection(3);
        Host.settle();
        // Counting first lets the check below look only at the commands that the apply sends.
        int sent = commands().size();
        monitor.settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        SettingsState saved = DisplayTuner.loadSettings(settings.activity);
        assertEquals(3, saved.mode);
        assertEquals(1080, saved.get(0));
        // The field is null again because the dialog closed and its dismiss listener cleared it.
        assertNull(monitor.settingsDialog);
        assertTrue(commands().subList(sent, commands().size()).contains("r.MobileMSAA 4"));
    }

    @Test
    public void customFpsOutOfRangeKeepsTheDialogOpen() throws Exception {
        SettingsDialog settings = openSettings("{\"enabled\":true,\"timestamp\":1000000000,\"counter\":60}");
        AlertDialog dialog = DisplayUtil.current.get().settingsDialog;
        // Choosing the last entry of option 1 is what brings numberField into play for a custom
        // frame rate.
        settings.spinners[1].setSelection(SettingsState.OPTIONS[1].values.length - 1);
        Host.settle();
        // 500 is out of range, so the click must set an error, keep the dialog showing and leave
        // 500 unsaved.
        settings.numberField.setText("500");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(settings.numberField.getError());
        assertTrue(dialog.isShowing());
        assertFalse(DisplayTuner.loadSettings(settings.activity).get(1) == 500);
    }

    @Test
    public void qaBroadcastSavesAndAppliesAnOption() throws Exception {
        // The boolean extra on the launch intent is what this test needs for the broadcast below
        // to be received.
        Activity game = startGame(new Intent().putExtra(StringDecoder.decode("46574c514e544e4849095646"), true));
        int sent = commands().size();
        // Gives option 4 the value 8 under the option's name. Saving and applying it must send
        // more commands.
        Host.app().sendBroadcast(new Intent(StringDecoder.decode("48554009465157121315096677776b7e")).putExtra(SettingsState.OPTIONS[4].name, 8));
        Host.settle();
        assertEquals(8, DisplayTuner.loadSettings(game).get(4));
        assertTrue(commands().size() > sent);
    }
}
