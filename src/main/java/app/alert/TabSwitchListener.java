/*
 * Each tab button gets its own listener with a fixed page number. A click shows that page, hides
 * the other and disables the active tab's button so it can't be pressed again.
 */
package app.alert;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Switches between the two settings pages. Page 0 shows mainPage; any other value shows extraPage.
 */
public final class TabSwitchListener implements View.OnClickListener {
	public final int page;
	public final LinearLayout mainPage;
	public final LinearLayout extraPage;
	public final Button mainTab;
	public final Button extraTab;
	public final ScrollView scrollView;

	public TabSwitchListener(LinearLayout mainPage, LinearLayout extraPage, Button mainTab, Button extraTab, ScrollView scrollView, int page) {
		this.page = page;
		this.mainPage = mainPage;
		this.extraPage = extraPage;
		this.mainTab = mainTab;
		this.extraTab = extraTab;
		this.scrollView = scrollView;
	}

	@Override
	public void onClick(View view) {
		switch (page) {
		case 0:
			mainPage.setVisibility(View.VISIBLE);
			extraPage.setVisibility(View.GONE);
			mainTab.setEnabled(false);
			extraTab.setEnabled(true);
			break;
		default:
			mainPage.setVisibility(View.GONE);
			extraPage.setVisibility(View.VISIBLE);
			mainTab.setEnabled(true);
			extraTab.setEnabled(false);
			break;
		}
		// Both pages share one ScrollView, so the scroll position is reset to the top on every
		// switch.
		scrollView.scrollTo(0, 0);
	}
}
