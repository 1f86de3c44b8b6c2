/*
 * Robolectric tests of EntryActivity2. The activity unpacks four data archives from the files
 * directory into the app's data directory, writes a ready marker and starts the splash activity.
 * The cases cover a full install, a missing archive shown with a failure message and a retry
 * button, and a retry after a failure partway through. They also cover an activity recreated while
 * the install runs, and resuming a partial download with an HTTP Range request.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.game.plugin.Host;
import com.game.plugin.Loopback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EntryActivity2Test {
    /** Puts the first count archives in the files directory; archive i holds "pak" + i + "/part.txt". */
    static void archives(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each archive is written under the file name that EntryActivity2 derives from its
            // URL.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Host.app().getFilesDir(), EntryActivity2.fileNameOf(EntryActivity2.DATA_URLS[i]))))) {
                zip.putNextEntry(new ZipEntry("pak" + i + "/part.txt"));
                zip.write(("part " + i).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static EntryActivity2 launch(int archives) throws Exception {
        archives(archives);
        Application app = Host.app();
        return (EntryActivity2) Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    @Test
    public void extractsTheFourArchivesThenStartsTheGame() throws Exception {
        launch(4);
        // Entries are unpacked relative to the parent of the files directory, not into the files
        // directory itself.
        File dataDir = Host.app().getFilesDir().getParentFile();
        for (int i = 0; i < 4; i++) {
            assertEquals("part " + i, Files.readString(new File(dataDir, "pak" + i + "/part.txt").toPath()));
        }
        assertTrue(new File(Host.app().getFilesDir(), EntryActivity2.READY_MARKER).exists());
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.epicgames.ue4.SplashActivity", next.getComponent().getClassName());
    }

    @Test
    public void aMissingArchiveShowsTheFailureAndRetry() throws Exception {
        // With only three archives present, the status starts with 'Failed: ', the retry button
        // shows and no activity is started.
        EntryActivity2 activity = launch(3);
        assertTrue(activity.statusView.getText().toString().startsWith("Failed: "));
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
        assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void aRetryAfterALaterArchiveFailedFinishesTheInstall() throws Exception {
        // A file where the third archive needs its folder stops the extraction after two archives.
        File blocker = new File(Host.app().getFilesDir().getParentFile(), "pak2");
        // The file is created before launch, so the first install run fails partway through.
        blocker.createNewFile();
        EntryActivity2 activity = launch(4);
        assertTrue(activity.statusView.getText().toString().startsWith("Failed: "));
        // Removing the blocker before the retry lets the remaining archives unpack, up to pak3 and
        // the ready marker.
        blocker.delete();
        activity.retryButton.performClick();
        Host.settle();
        assertEquals("part 3", Files.readString(new File(blocker.getParentFile(), "pak3/part.txt").toPath()));
        assertTrue(new File(Host.app().getFilesDir(), EntryActivity2.READY_MARKER).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anActivityRecreatedDuringTheInstallIsTheOneThatStartsTheGame() throws Exception {
        archives(4);
        ActivityController<EntryActivity2> controller;
        // The install thread waits at its first post to the main thread until the activity is recreated.
        synchronized (Looper.getMainLooper().getQueue()) {
            // Holding the main message queue's lock blocks enqueueing, so the install thread's
            // post cannot land until recreate has run.
            controller = Robolectric.buildActivity(EntryActivity2.class).setup().recreate();
        }
        Host.settle();
        // The recreated instance is the one found finishing after it starts the game.
        assertTrue(controller.get().isFinishing());
        assertEquals("com.epicgames.ue4.SplashActivity", shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadFileResumesAPartialFileWithARange() throws Exception {
        byte[] body = new byte[200_000];
        Arrays.fill(body, (byte) 7);
        File target = new File(Host.app().getFilesDir(), "data1");
        // The part file, named with PART_SUFFIX, holds the first 50000 of the 200000 bytes.
        Files.write(new File(target.getPath() + EntryActivity2.PART_SUFFIX).toPath(), Arrays.copyOf(body, 50_000));
        try (Loopback server = new Loopback(body)) {
            long size = Robolectric.buildActivity(EntryActivity2.class).get().downloadFile(server.url("data1"), target, 0);
            assertEquals(body.length, size);
            // The result is the full 200000 bytes, from a single request asking for bytes from
            // 50000 onward.
            assertEquals(Arrays.asList("bytes=50000-"), server.ranges);
        }
        // The finished target holds the whole body, so the partial bytes and the fetched rest were
        // joined.
        assertTrue(Arrays.equals(body, Files.readAllBytes(target.toPath())));
    }
}
