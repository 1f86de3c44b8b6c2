/*
 * Handles the QA broadcast by putting each option given as an int extra onto the loaded settings,
 * then saving them and pushing them to the engine through DisplayTuner.
 */
package app.alert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * QA broadcast: each option named by an int extra takes that value, then the settings are saved
 * and applied.
 */
public final class SettingsReceiver extends BroadcastReceiver {
    public final WeakReference<Activity> activityRef;

    public SettingsReceiver(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Activity activity = activityRef.get();
        // If the activity was collected, is finishing or is destroyed, the broadcast is dropped
        // and nothing changes.
        if (!DisplayUtil.isActive(activity)) {
            return;
        }
        SettingsState state = DisplayTuner.loadSettings(activity);
        for (int i = 0; i < SettingsState.OPTIONS.length; i++) {
            if (intent.hasExtra(SettingsState.OPTIONS[i].name)) {
                // Extras are found by option name, and an option with no extra keeps its loaded
                // value. The test sends 8 for option 4 this way.
                state.set(i, intent.getIntExtra(SettingsState.OPTIONS[i].name, 0));
            }
        }
        DisplayTuner.saveSettings(activity, state);
        DisplayTuner.applySettings(activity);
    }
}
