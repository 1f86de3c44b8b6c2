package app.alert;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Switches between the two settings pages. Mode 0 shows layoutA; any other value shows layoutB.
 */
public final class TabSwitchListener implements View.OnClickListener {
	public final int mode;
	public final LinearLayout layoutA;
	public final LinearLayout layoutB;
	public final Button buttonA;
	public final Button buttonB;
	public final ScrollView scrollView;

	public TabSwitchListener(LinearLayout layoutA, LinearLayout layoutB, Button buttonA, Button buttonB, ScrollView scrollView, int mode) {
		this.mode = mode;
		this.layoutA = layoutA;
		this.layoutB = layoutB;
		this.buttonA = buttonA;
		this.buttonB = buttonB;
		this.scrollView = scrollView;
	}

	@Override
	public void onClick(View view) {
		switch (mode) {
		case 0:
			layoutA.setVisibility(View.VISIBLE);
			layoutB.setVisibility(View.GONE);
			// The button of the visible page is disabled to mark it as active.
			buttonA.setEnabled(false);
			buttonB.setEnabled(true);
			break;
		default:
			layoutA.setVisibility(View.GONE);
			layoutB.setVisibility(View.VISIBLE);
			buttonA.setEnabled(true);
			buttonB.setEnabled(false);
			break;
		}
		// The pages differ in height, so the view returns to the top after a switch.
		scrollView.scrollTo(0, 0);
	}
}
