/*
 * Robolectric tests for DownloadActivity's archive install. Each case writes a one-archive
 * manifest asset, serves a zip from a local Loopback server and launches the activity. It then
 * checks the status text, the unpacked file, the stored marker and whether the splash activity is
 * started. The cases cover a good install, another version code, a wrong archive digest and a
 * server that stops sending.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.game.plugin.Host;
import com.game.plugin.Loopback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * The single member's contents. Its digest and length fill the manifest's members list, and
     * the install test reads them back.
     */
    static final byte[] MEMBER = "payload of one installed file".getBytes(StandardCharsets.UTF_8);

    /**
     * Builds the served zip in memory, with MEMBER at pak/file.bin, the path that the manifest
     * lists and the install test reads back.
     */
    static byte[] archive() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("pak/file.bin"));
            zip.write(MEMBER);
        }
        return zipped.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        return FileUtils.toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Runs DownloadActivity with this manifest in place of the bundled one; returns its status. */
    static String sync(int versionCode, String url, int size, String sha256) throws Exception {
        // The entry's size and sha256 describe the whole archive as it is served. The members list
        // describes the unpacked file.
        JSONObject entry = new JSONObject().put("archive", "pak1.zip").put("url", url).put("size", size).put("sha256", sha256)
                .put("members", new JSONArray().put(new JSONObject().put("path", "pak/file.bin").put("sha256", sha256(MEMBER)).put("size", MEMBER.length)));
        JSONObject manifest = new JSONObject().put("version_code", versionCode)
                .put("archives", new JSONArray().put(entry)).put("unpacked_bytes", MEMBER.length);
        Host.asset("bundle542.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        DownloadActivity activity = (DownloadActivity) Host.launch(new Intent(Host.app(), DownloadActivity.class)).get();
        return DownloadActivity.statusTextOf(activity).getText().toString();
    }

    @Test
    public void installsTheServedArchiveAndStartsTheGame() throws Exception {
        byte[] archive = archive();
        try (Loopback server = new Loopback(archive)) {
            // 542 is the accepted version code. The case below uses 541 and fails before any
            // download.
            sync(542, server.url("pak1.zip"), archive.length, sha256(archive));
        }
        File installed = new File(Host.app().getFilesDir(), "pak/file.bin");
        assertTrue(Files.readString(installed.toPath()).equals(new String(MEMBER, StandardCharsets.UTF_8)));
        // The marker is stored under the archive's name and begins with the member's digest, not
        // the archive's.
        String marker = Host.app().getSharedPreferences(StringDecoder.decode("465109455249434b42121315"), 0).getString("pak1.zip", "");
        assertTrue(marker.startsWith(sha256(MEMBER)));
        assertEquals("com.epicgames.ue4.SplashActivity", shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherVersionCodeShowsTheErrorAndStartsNothing() throws Exception {
        // The URL is named unused because the version mismatch alone ends the run. The status then
        // begins with the IllegalStateException class name.
        String status = sync(541, "unused", 100, sha256(new byte[0]));
        assertTrue(status.startsWith(IllegalStateException.class.getName()));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void anArchiveWhoseDigestDiffersIsRefused() throws Exception {
        byte[] archive = archive();
        try (Loopback server = new Loopback(archive)) {
            // The expected digest is the one for empty input, so it cannot match the served
            // archive. The run must end in an IOException, leave no unpacked file and start
            // nothing.
            String status = sync(542, server.url("pak1.zip"), archive.length, sha256(new byte[0]));
            assertTrue(status.startsWith(java.io.IOException.class.getName()));
        }
        assertFalse(new File(Host.app().getFilesDir(), "pak/file.bin").exists());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void aServerThatStopsSendingEndsInATimeoutError() throws Exception {
        byte[] archive = archive();
        try (Loopback server = new Loopback(archive)) {
            // The server stops after 10 bytes, so the read must time out. The assertion message
            // prints the status if it does not.
            server.stallAfter = 10;
            String status = sync(542, server.url("pak1.zip"), archive.length, sha256(archive));
            assertTrue(status, status.startsWith(java.net.SocketTimeoutException.class.getName()));
        }
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
