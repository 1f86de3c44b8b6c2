/*
 * Writes a spinner's chosen value into the dialog state, except while owner.updating is set during
 * refresh.
 */
package app.alert;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
	public final SettingsDialog owner;
	public final int index;

	public SpinnerItemListener(SettingsDialog owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		if (owner.updating) {
			return;
		}
		int value = SettingsState.OPTIONS[index].values[position];
		// Option 1 never switches the mode. Its value -1 marks the custom entry, which reveals the
		// number field; ApplyClickListener reads the number from there.
		if (index == 1) {
			owner.numberField.setVisibility(value == -1 ? View.VISIBLE : View.GONE);
			if (value >= 0) {
				owner.state.set(1, value);
			}
		} else if (owner.state.values[index] != value) {
			owner.state.set(index, value);
			owner.state.mode = 4;
			owner.modeSpinner.setSelection(4);
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
