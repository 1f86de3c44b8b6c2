/*
 * Handles the reset button: restores preset 0, reloads all controls and scrolls back to the top.
 * The dialog stays open because the listener is set directly on the button.
 */
package app.alert;

import android.view.View;
import android.widget.ScrollView;

public final class ResetClickListener implements View.OnClickListener {
	public final SettingsDialog owner;
	public final ScrollView scrollView;

	public ResetClickListener(SettingsDialog owner, ScrollView scrollView) {
		this.owner = owner;
		this.scrollView = scrollView;
	}

	@Override
	public void onClick(View view) {
		owner.state.applyPreset(0);
		owner.refresh();
		scrollView.scrollTo(0, 0);
	}
}
