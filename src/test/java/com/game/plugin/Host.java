package com.game.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the device does around the app, for the start command and the tests: starts activities as
 * the system does, runs the main looper and the app's threads, moves the clock, reads the screen.
 */
public final class Host {
    private static final Set<Thread> HOST_THREADS = new HashSet<>(Thread.getAllStackTraces().keySet());

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // The real disk's free space, as a device reports it for the app's data directory.
        int blocks = (int) Math.min(Integer.MAX_VALUE, app.getDataDir().getUsableSpace() / 4096);
        ShadowStatFs.registerStats(app.getDataDir(), blocks, blocks, blocks);
        return app;
    }

    /** Puts data in place of the app's asset name: a package holding only it, added last, is the one the app opens. */
    public static void asset(String name, byte[] data) throws Exception {
        Application app = app();
        File apk = new File(app.getCacheDir(), name + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(data);
        }
        app.getAssets().addAssetPath(apk.getPath());
    }

    /** Starts the activity that intent names, in front and focused, and lets it settle. */
    public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        controller.windowFocusChanged(true);
        settle();
        return controller;
    }

    /**
     * Starts intent, then, as the clock runs on for time, each activity that the app asks for;
     * activities that finish are closed. With print, shows each new screen. Returns the newest.
     */
    public static Activity run(Intent intent, Duration time, boolean print) throws Exception {
        Application app = app();
        List<ActivityController<? extends Activity>> open = new ArrayList<>();
        for (long step = 0; ; step += 500) {
            for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                if (print) System.out.println("== start " + intent.getComponent().getClassName());
                closeFinished(open);
                open.add(launch(intent));
                if (print) printScreen();
            }
            closeFinished(open);
            if (step >= time.toMillis()) {
                return open.isEmpty() ? null : open.get(open.size() - 1).get();
            }
            advance(Duration.ofMillis(500));
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void closeFinished(List<ActivityController<? extends Activity>> open) {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(open)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                open.remove(controller);
            }
        }
    }

    /** Runs the main looper until the app's own threads (not looper threads or idle pools) have ended. */
    public static void settle() throws InterruptedException {
        for (boolean busy = true; busy; ) {
            idleHandlerThreads();
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!HOST_THREADS.contains(thread) && !(thread instanceof HandlerThread) && !thread.isDaemon() && !idlePoolWorker(thread)) {
                    busy = true;
                    thread.join(50);
                }
            }
        }
        // What a thread posted just before it ended.
        idleHandlerThreads();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due on the app's handler threads, which their loopers would have run by now. */
    private static void idleHandlerThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!HOST_THREADS.contains(thread) && thread instanceof HandlerThread) {
                Looper looper = ((HandlerThread) thread).getLooper();
                try {
                    if (looper != null) shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // a looper that has quit takes no more work
                }
            }
        }
    }

    /** A pool's worker waiting for a task, such as the framework's SharedPreferences writer. */
    private static boolean idlePoolWorker(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getMethodName().equals("getTask") && frame.getClassName().equals("java.util.concurrent.ThreadPoolExecutor")) {
                return true;
            }
        }
        return false;
    }

    /** Moves the clock on in half-second steps, settling after each. */
    public static void advance(Duration time) throws InterruptedException {
        for (long step = 0; step < time.toMillis(); step += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            settle();
        }
    }

    /** The texts shown in every window, popups and dialogs included. */
    public static List<String> screen() {
        List<String> texts = new ArrayList<>();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(window, texts);
        }
        return texts;
    }

    public static void printScreen() {
        for (String text : screen()) {
            System.out.println("   | " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
