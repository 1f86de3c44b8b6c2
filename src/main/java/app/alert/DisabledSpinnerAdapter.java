/*
 * Spinner adapter that asks owner.isAllowed(group, position) whether each entry can be picked, and
 * draws disallowed drop-down rows at 40% opacity.
 */
package app.alert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public final class DisabledSpinnerAdapter extends ArrayAdapter {
	public final SettingsDialog owner;
	public final int group;

	public DisabledSpinnerAdapter(SettingsDialog owner, Context context, String[] objects, int group) {
		super(context, android.R.layout.simple_spinner_item, objects);
		this.owner = owner;
		this.group = group;
	}

	/**
	 * Returning false makes the list call isEnabled for each row instead of treating every row as
	 * selectable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		view.setAlpha(isEnabled(position) ? 1.0f : 0.4f);
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return owner.isAllowed(group, position);
	}
}
