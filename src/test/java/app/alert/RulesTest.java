/*
 * Robolectric tests of the add-on's core logic. They cover option normalization, presets, console
 * command building, refresh-rate choice and migration of the older preferences. They also cover
 * locale fallback for strings, dialog limits taken from engine values, and path confinement. The
 * statics these tests change, ConfigStore.flags and the cached strings JSON, are reset after each
 * test.
 */
package app.alert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

/** The rules that the add-on rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @After
    public void resetStatics() {
        ConfigStore.flags = new FeatureFlags();
        LocalizedStrings.cachedJson = null;
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void normalizeKeepsListedValuesAndFallsBack() {
        // Option 1 keeps the listed 144 and 0, while the unlisted 10 and -1 fall back to 60.
        // Option 4 keeps 8 but turns the unlisted 3 into 1.
        assertEquals(144, SettingsState.normalize(1, 144));
        assertEquals(0, SettingsState.normalize(1, 0));
        assertEquals(60, SettingsState.normalize(1, 10));
        assertEquals(60, SettingsState.normalize(1, -1));
        assertEquals(8, SettingsState.normalize(4, 8));
        assertEquals(1, SettingsState.normalize(4, 3));
    }

    @Test
    public void presetsSetTheirGroupButKeepTheFrameRate() {
        SettingsState state = new SettingsState();
        // The frame rate and option 20 are set first, to show which options a preset overwrites.
        state.set(1, 90);
        state.set(20, 1);
        // Preset 2 sets option 0 to 720 and option 20 back to 0, but leaves the frame rate at 90.
        state.applyPreset(2);
        assertEquals(720, state.get(0));
        assertEquals(90, state.get(1));
        assertEquals(0, state.get(20));
        assertEquals(2, state.mode);
        // Preset 5 still records mode 3, so a preset index and the stored mode are not always
        // equal.
        state.applyPreset(5);
        assertEquals(1080, state.get(0));
        assertEquals(3, state.mode);
        // -1 returns every option to its default except the frame rate, and mode returns to 0.
        state.applyPreset(-1);
        assertArrayEquals(withFps(90).values, state.values);
        assertEquals(0, state.mode);
    }

    static SettingsState withFps(int fps) {
        SettingsState state = new SettingsState();
        state.set(1, fps);
        return state;
    }

    @Test
    public void consoleCommandsMapValuesAndSendOptionalOnesOnlyWhenEnabled() throws Exception {
        SettingsState state = withFps(90);
        state.set(2, 4);
        state.set(3, 2);
        List<String> commands = Arrays.asList(DisplayTuner.buildConsoleCommands(state));
        // The first command carries the frame rate 90.
        assertEquals(StringDecoder.decode("53096a465f61777407") + 90, commands.get(0));
        assertTrue(commands.contains(StringDecoder.decode("55096a48454e4b426a74666607") + 4));
        // Appending 0.0f gives the text 0.0, the float form in which this command's value is sent.
        assertTrue(commands.contains(StringDecoder.decode("550974535542464a4e4940096a4e57654e465407") + 0.0f));
        // The last command is a fixed one, with its value already inside the string.
        assertEquals(StringDecoder.decode("55096a465342554e464b7652464b4e535e6b4251424b0715"), commands.get(commands.size() - 1));
        String fog = StringDecoder.decode("550961484007");
        // Option 31's command is absent while the engine reports no flags. Once its hint is among
        // the flags, it is sent with 0.
        assertFalse(commands.stream().anyMatch(command -> command.startsWith(fog)));
        ConfigStore.flags = new FeatureFlags(new JSONObject().put("flags", SettingsState.OPTIONS[31].hint));
        assertTrue(Arrays.asList(DisplayTuner.buildConsoleCommands(state)).contains(fog + 0));
    }

    @Test
    public void refreshRateTakesTheLowestFittingMultipleAtTheCurrentSize() {
        Activity activity = activity();
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // Three rates at the current size, and 144 Hz one pixel wider, which the expected results
        // never pick.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, width, height, 60f),
                new Display.Mode(2, width, height, 90f), new Display.Mode(3, width, height, 120f), new Display.Mode(4, width + 1, height, 144f));
        assertEquals(60, DisplayTuner.applyRefreshRate(activity, 60));
        assertEquals(90, DisplayTuner.applyRefreshRate(activity, 90));
        // 90 is matched exactly, and mode id 2 is written as the window's preferred mode.
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        // 45 divides 90, the first rate above it that is a whole multiple.
        assertEquals(45, DisplayTuner.applyRefreshRate(activity, 45));
        // Both 0 and 144 give 120: 144 exists only at another size, and 120 is the highest rate at
        // the current size.
        assertEquals(120, DisplayTuner.applyRefreshRate(activity, 0));
        assertEquals(120, DisplayTuner.applyRefreshRate(activity, 144));
    }

    @Test
    public void loadSettingsMigratesTheOlderFormatOnce() {
        Activity activity = activity();
        // With nothing saved, loading gives the defaults.
        assertArrayEquals(new SettingsState().values, DisplayTuner.loadSettings(activity).values);
        // Writes values to the older preferences file under its old keys. The assertions below
        // show where each one ends up.
        activity.getSharedPreferences(StringDecoder.decode("465109405546574f4e4454121610"), 0).edit()
                .putInt(StringDecoder.decode("4f424e404f53"), 720).putInt(StringDecoder.decode("415754"), 90)
                .putBoolean(StringDecoder.decode("4646"), true).putBoolean(StringDecoder.decode("42414142445354"), false)
                .putBoolean(StringDecoder.decode("544f4643485054"), true).commit();
        SettingsState migrated = DisplayTuner.loadSettings(activity);
        // 720 and 90 carry over to options 0 and 1, the other old values yield 3, 1, 1 and 512 in
        // options 2, 12, 5 and 6, and mode becomes 4.
        assertEquals(720, migrated.get(0));
        assertEquals(90, migrated.get(1));
        assertEquals(3, migrated.get(2));
        assertEquals(1, migrated.get(12));
        assertEquals(1, migrated.get(5));
        assertEquals(512, migrated.get(6));
        assertEquals(4, migrated.mode);
        migrated.set(0, 540);
        // Once the new format has been saved it takes precedence, so 540 is read back instead of
        // the migrated 720.
        DisplayTuner.saveSettings(activity, migrated);
        assertEquals(540, DisplayTuner.loadSettings(activity).get(0));
    }

    @Test
    public void stringsTakeTheExactLanguageElseTheLastPrefixElseEnglish() throws Exception {
        // Setting cachedJson directly gives create this one-key table to look up.
        LocalizedStrings.cachedJson = new JSONObject("{\"keys\":[\"k\"],\"locales\":{\"en\":[\"E\"],\"pt\":[\"P\"],\"pt-BR\":[\"B\"]}}");
        // pt_BR matches the pt-BR entry exactly. pt-PT has no exact entry and falls back to pt,
        // and fr falls back to en.
        assertEquals("B", LocalizedStrings.create(null, "pt_BR").getString("k"));
        assertEquals("P", LocalizedStrings.create(null, "pt-PT").getString("k"));
        assertEquals("E", LocalizedStrings.create(null, "fr").getString("k"));
    }

    @Test
    public void dialogRulesFollowTheEngineLimits() throws Exception {
        Activity activity = activity();
        // The engine reports the hints of options 2 and 8 and one console variable at 1. The
        // assertions show which values these allow.
        SettingsDialog dialog = new SettingsDialog(activity, "en", new FeatureFlags(new JSONObject()
                .put("flags", SettingsState.OPTIONS[2].hint + "," + SettingsState.OPTIONS[8].hint)
                .put(StringDecoder.decode("5509744f464348500964746a096a465f6a48454e4b426446544446434254"), 1)));
        OptionSpec aa = SettingsState.OPTIONS[2];
        // Under these values, option 2 allows 4 but not 5, option 8 refuses 2, and the frame rate
        // allows 60 but not 120.
        assertTrue(dialog.isAllowed(2, aa.indexOfValue(4)));
        assertFalse(dialog.isAllowed(2, aa.indexOfValue(5)));
        assertFalse(dialog.isAllowed(8, SettingsState.OPTIONS[8].indexOfValue(2)));
        assertTrue(dialog.isAllowed(1, SettingsState.OPTIONS[1].indexOfValue(60)));
        assertFalse(dialog.isAllowed(1, SettingsState.OPTIONS[1].indexOfValue(120)));
        dialog.state.set(2, 5);
        dialog.state.set(8, 2);
        dialog.state.set(4, 8);
        // sanitizeState pulls values the dialog does not allow back: 5 becomes 4 and 2 becomes 1.
        // Option 4's 8 becomes 1, although normalize keeps 8.
        dialog.sanitizeState();
        assertEquals(4, dialog.state.get(2));
        assertEquals(1, dialog.state.get(8));
        assertEquals(1, dialog.state.get(4));
    }

    @Test
    public void resolveChildRefusesAPathOutsideItsFolder() throws Exception {
        File dir = activity().getFilesDir();
        // The child comes back canonical, under the canonical files directory.
        assertEquals(new File(dir.getCanonicalFile(), "a/b"), FileUtils.resolveChild(dir, "a/b"));
        try {
            // '..' leaves the folder, so an IOException is required.
            FileUtils.resolveChild(dir, "../escape");
            fail();
        } catch (IOException expected) {
        }
    }
}
