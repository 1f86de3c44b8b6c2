package com.game.plugin;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command, not a test: runs the app in Robolectric as a launcher would. Properties:
 * start.files (a folder copied into the files directory), start.activity (a class of the manifest
 * instead of the launcher), start.seconds (how far the clock runs after the last start).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = Host.app();
        String folder = System.getProperty("start.files", "");
        if (!folder.isEmpty()) {
            for (File file : new File(folder).listFiles()) {
                Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String name = System.getProperty("start.activity", "");
        long seconds = Long.getLong("start.seconds", 0);
        Host.run(name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name), Duration.ofSeconds(seconds), true);
        System.out.println("== after " + seconds + " s");
        Host.printScreen();
    }
}
