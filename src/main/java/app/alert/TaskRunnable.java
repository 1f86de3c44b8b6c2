package app.alert;

import android.app.Activity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Mode 0 reads the engine's state for the FpsMonitor in target, on its worker thread, every
 * 500 ms. Mode 1 (an ApplyClickListener) and mode 2 (a WeakReference to the activity) apply the
 * saved settings again.
 */
public final class TaskRunnable implements Runnable {
    public static final String STATE_FILE = "graphics542-state.json";

    public final Object target;
    public final int mode;

    public TaskRunnable(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            readState((FpsMonitor) target);
            return;
        }
        WeakReference<?> reference = mode == 1 ? ((ApplyClickListener) target).activityRef : (WeakReference<?>) target;
        Activity activity = (Activity) reference.get();
        if (DisplayUtil.isActive(activity)) {
            DisplayTuner.applySettings(activity);
        }
    }

    /**
     * A missing or unreadable file keeps the last state.
     */
    private void readState(FpsMonitor monitor) {
        Activity activity = monitor.activityRef.get();
        if (!DisplayUtil.isActive(activity)) {
            monitor.workerThread.quit();
            return;
        }
        File file = new File(activity.getFilesDir(), STATE_FILE);
        if (file.isFile()) {
            try {
                FeatureFlags flags = new FeatureFlags(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                monitor.frameSample = flags;
                ConfigStore.flags = flags;
                double limit = flags.getNumber(StringDecoder.decode("550974535542464a4e4940097748484b744e5d42"), Double.NaN);
                if (ConfigStore.savedLimit == Integer.MIN_VALUE && !Double.isNaN(limit)) {
                    ConfigStore.savedMode = (int) flags.getNumber(StringDecoder.decode("550974535542464a4e494009725442614e5f42437748484b744e5d42"), 0d);
                    ConfigStore.savedLimit = (int) limit;
                }
            } catch (Exception unreadable) {
                // kept: the engine may be writing the file right now
            }
        }
        monitor.monitorHandler.postDelayed(this, 500L);
    }
}
