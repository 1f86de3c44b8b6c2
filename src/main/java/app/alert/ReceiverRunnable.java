package app.alert;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Unregisters the receiver in second from the context in first, closing the QA window.
 */
public final class ReceiverRunnable implements Runnable {
    public final Object first;
    public final Object second;

    public ReceiverRunnable(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        ((Context) first).unregisterReceiver((BroadcastReceiver) second);
    }
}
