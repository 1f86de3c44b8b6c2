/*
 * On a click, opens the settings for the monitor's activity, read from its weak reference at click
 * time, so it may be null.
 */
package app.alert;

import android.view.View;

public final class OverlayClickListener implements View.OnClickListener {
    public final FpsMonitor monitor;

    public OverlayClickListener(FpsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onClick(View view) {
        monitor.showSettings(monitor.activityRef.get());
    }
}
