/*
 * Clears the monitor's settingsDialog field when the dialog this listener watches is dismissed,
 * whichever way it closes.
 */
package app.alert;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final FpsMonitor monitor;

    public DismissListener(FpsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        monitor.settingsDialog = null;
    }
}
