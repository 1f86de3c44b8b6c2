/*
 * Validates and commits the settings dialog when its positive button is pressed. If option 1 is on
 * its custom entry, the typed number is checked first, and bad input keeps the dialog open with an
 * error. After that the checkbox state is stored and the state is sanitized, saved and applied
 * through DisplayTuner. The dialog then closes and a TaskRunnable is queued on the main looper.
 */
package app.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

public final class ApplyClickListener implements View.OnClickListener {
	public final SettingsDialog owner;
	public final WeakReference<Activity> activityRef;
	public final AlertDialog dialog;

	public ApplyClickListener(SettingsDialog owner, WeakReference<Activity> activityRef, AlertDialog dialog) {
		this.owner = owner;
		this.activityRef = activityRef;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		// The last entry in option 1's value list is the custom choice, so the text field is read
		// only in that case.
		if (owner.spinners[1].getSelectedItemPosition() == SettingsState.OPTIONS[1].values.length - 1) {
			try {
				int value = Integer.parseInt(owner.numberField.getText().toString());
				// A number that normalize would change is rejected the same way as unparsable
				// text.
				if (SettingsState.normalize(1, value) != value) {
					throw new NumberFormatException();
				}
				owner.state.set(1, value);
			} catch (NumberFormatException ex) {
				// Returning here, before dismiss, leaves the dialog open so the user can correct
				// the field.
				owner.numberField.setError(owner.strings.getString(StringDecoder.decode("415754784e4951464b4e43")));
				return;
			}
		}

		// The activity is held weakly, so it may already be gone; nothing is saved in that case.
		Activity activity = activityRef.get();
		if (!DisplayUtil.isActive(activity)) {
			return;
		}

		// Sanitizing must come before saving so the stored state is the cleaned one, and
		// applySettings runs after save.
		owner.state.changed = owner.autoBox.isChecked();
		owner.sanitizeState();
		DisplayTuner.saveSettings(activity, owner.state);
		DisplayTuner.applySettings(activity);
		dialog.dismiss();
		// Runs TaskRunnable with code 1 on the main thread 1500 ms after the dialog closes.
		new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(this, 1), 1500L);
	}
}
