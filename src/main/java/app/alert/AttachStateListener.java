package app.alert;

import android.view.View;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final FpsMonitor monitor;

    public AttachStateListener(FpsMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * A monitor that went idle while the window was away runs again at once; the first attach
     * leaves its scheduled start in place.
     */
    @Override
    public void onViewAttachedToWindow(View view) {
        if (!monitor.running) {
            monitor.mainHandler.removeCallbacks(monitor);
            monitor.mainHandler.post(monitor);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        monitor.dismissPopups();
    }
}
