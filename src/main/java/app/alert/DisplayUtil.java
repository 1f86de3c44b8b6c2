/*
 * Helpers shared across the add-on: dp-to-pixel conversion, checks that an activity is still
 * usable, and a weak handle on the latest monitor.
 */
package app.alert;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public final class DisplayUtil {
    /**
     * The monitor that startWatchers started last, held weakly like its activity.
     */
    public static WeakReference<FpsMonitor> current;

    public static int dp(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which becomes 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isReady(Activity activity) {
        return isActive(activity) && activity.getWindow() != null;
    }
}
