/*
 * Checks that starting TempActivity extracts the data.zip asset beside the external files
 * directory and ends on UnityPlayerActivity, that a second start skips extraction unless the first
 * one failed, and that UnzipAssets.extractIfFirstRun extracts beside the internal files directory
 * only on its first call.
 */
package com.example.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.example.utils1.UnzipAssets;
import com.game.plugin.Host;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TempActivityTest {
    @Test
    public void extractsDataZipOnceThenStartsUnity() throws Exception {
        Application app = Host.app();
        File extracted = new File(app.getExternalFilesDir("").getParent(), "data/readme.txt");
        // Host.run moves the clock one second without printing and returns the newest activity
        // still open.
        assertEquals(UnityPlayerActivity.class, Host.run(new Intent(app, TempActivity.class), Duration.ofSeconds(1), false).getClass());
        assertTrue(extracted.isFile());
        // After the file is deleted, its absence after the second start shows that start extracted
        // nothing.
        extracted.delete();
        assertEquals(UnityPlayerActivity.class, Host.run(new Intent(app, TempActivity.class), Duration.ofSeconds(1), false).getClass());
        assertFalse(extracted.exists());
    }

    @Test
    public void aFailedExtractionIsRunAgainOnTheNextStart() throws Exception {
        Application app = Host.app();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(data)) {
            zip.putNextEntry(new ZipEntry("data/first.txt"));
            // Both entries are empty files, which is enough to show where each one lands.
            zip.putNextEntry(new ZipEntry("blocked/second.txt"));
        }
        // This zip replaces the app's data.zip asset for this test only.
        Host.asset("data.zip", data.toByteArray());
        // A file where the second entry needs its folder stops the extraction after the first file.
        File blocker = new File(app.getExternalFilesDir("").getParent(), "blocked");
        // A plain file named blocked occupies the path where the second entry's folder must go.
        blocker.createNewFile();
        Host.run(new Intent(app, TempActivity.class), Duration.ofSeconds(1), false);
        assertTrue(new File(blocker.getParentFile(), "data/first.txt").isFile());
        blocker.delete();
        // With the blocker gone, this start can finish the extraction, so it must retry the
        // earlier one.
        Host.run(new Intent(app, TempActivity.class), Duration.ofSeconds(1), false);
        assertTrue(new File(blocker, "second.txt").isFile());
    }

    @Test
    public void unzipAssetsExtractsOnlyOnTheFirstRun() throws Exception {
        Application app = Host.app();
        // This path uses getFilesDir, not the external files directory the activity tests use.
        File extracted = new File(app.getFilesDir().getParent(), "data/readme.txt");
        UnzipAssets.extractIfFirstRun(app, "data.zip");
        assertTrue(extracted.isFile());
        extracted.delete();
        UnzipAssets.extractIfFirstRun(app, "data.zip");
        assertFalse(extracted.exists());
    }
}
