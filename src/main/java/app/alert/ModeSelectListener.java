/*
 * Applies presets 0–3 when the mode spinner changes. Position 4 (custom), changes made while
 * owner.updating is set, and reselecting the current mode are all ignored.
 */
package app.alert;

import android.view.View;
import android.widget.AdapterView;

public final class ModeSelectListener implements AdapterView.OnItemSelectedListener {
	public final SettingsDialog owner;

	public ModeSelectListener(SettingsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		if (!owner.updating && position < 4 && owner.state.mode != position) {
			owner.state.applyPreset(position);
			// Refresh pushes the preset's values back into every control.
			owner.refresh();
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
