/*
 * Shows a full-screen progress screen while a background thread brings local files in line with a
 * manifest read from the app's assets, then opens the next activity. For each manifest entry the
 * worker either accepts the installed file, or has the nested Downloader reuse, resume or fetch a
 * compressed archive and unpacks its single entry after checking size and digest. The worker and
 * the UI thread share the volatile cancelled flag and the downloader's active connection, which
 * back navigation and destruction use to stop work. Progress reaches the UI through throttled
 * runOnUiThread posts, and a failure ends up as text in the status line.
 */
package app.alert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.system.Os;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadActivity extends Activity {
    /**
     * Static, so syncs started by separate instances of this activity in one process run one at a
     * time and never write the same files concurrently.
     */
    private static final Object lock = new Object();
    private final Downloader downloader = new Downloader();
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Elapsed-realtime of the last posted progress update; reportProgress and postProgress share
     * it, so one 150 ms throttle covers both download and unpack progress.
     */
    private long lastProgressTime;
    /**
     * Written on the UI thread and polled by the worker between chunks, hence volatile.
     */
    private volatile boolean cancelled;
    private boolean chinese;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Chooses between the two status messages below by comparing the default locale's language
        // code with a fixed string.
        chinese = java.util.Locale.getDefault().getLanguage().equals(StringDecoder.decode("5552"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        final var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // 32 dp converted to pixels, e.g. 64 px at density 2.0; half of it pads the status text
        // above and below.
        final int padding = (int) (32 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(0xff14181d);
        final var title = new TextView(this);
        title.setText(StringDecoder.decode("66776c716e746e686909687560"));
        title.setTextColor(0xffedf4f8);
        title.setTextSize(22);
        root.addView(title);
        statusText = new TextView(this);
        statusText.setText(chinese ? StringDecoder.decode(
                "f7b8f799f793f794f799f6a5f799f795f79df79707f79ff794f6a7f799f795f6acf6a207f793f797f79af79af6acf6a2c5a781")
                : StringDecoder.decode("7755425746554e49400740464a420743465346c5a781"));
        statusText.setTextColor(0xffedf4f8);
        statusText.setPadding(0, padding / 2, 0, padding / 2);
        root.addView(statusText);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // The sync does network and disk I/O, so it runs off the UI thread; its outcome comes back
        // to the UI thread as one Throwable, null meaning success.
        new Thread(() -> {
            Throwable failure = null;
            try {
                synchronized (lock) {
                    syncResources();
                }
            } catch (Throwable caught) {
                failure = caught;
            }
            final Throwable result = failure;
            runOnUiThread(() -> {
                // After a cancel neither the error nor the launch is acted on, so closing the
                // screen mid-download does not start the next activity.
                if (result != null && !cancelled) {
                    statusText.setText(String.valueOf(result));
                } else if (result == null && !cancelled) {
                    launchMainActivity();
                }
            });
        }, StringDecoder.decode("60464a4263465346634850494b484643")).start();
    }

    @Override
    public void onDestroy() {
        // Setting the flag first makes the worker stop at its next check; disconnecting also
        // unblocks a read waiting on the network, which then fails and ends the thread.
        cancelled = true;
        var active = downloader.activeConnection;
        if (active != null) {
            active.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Same cancellation as onDestroy, done as soon as back is pressed.
        cancelled = true;
        var active = downloader.activeConnection;
        if (active != null) {
            active.disconnect();
        }
        super.onBackPressed();
    }

    /**
     * Reads the whole manifest asset into memory and fails once more than 1 MiB (1048576 bytes)
     * has been read, so an oversized asset cannot grow the buffer without bound.
     */
    private byte[] readAssetBytes() throws Exception {
        try (var stream = getAssets().open(StringDecoder.decode("455249434b42121315094d544849"))) {
            final var output = new java.io.ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                // The check runs after each write, so up to one extra 8192-byte buffer past the
                // limit is held before the exception.
                if (output.size() > 1048576) {
                    throw new IllegalStateException(StringDecoder
                            .decode("4e4943425f074b4e4a4e53"));
                }
            }
            return output.toByteArray();
        }
    }

    /**
     * Skipped when the screen is already going away; a boolean extra under a fixed key is passed
     * on only if the incoming intent carries it, and finish keeps back from returning here.
     */
    private void launchMainActivity() {
        if (cancelled || isFinishing() || isDestroyed()) {
            return;
        }
        final var intent = new Intent()
                .setClassName(this, StringDecoder.decode("44484a0942574e4440464a4254095242130974574b46544f6644534e514e535e"));
        final var key = StringDecoder.decode("46574c514e544e4849095646");
        if (getIntent().hasExtra(key)) {
            intent.putExtra(key, getIntent().getBooleanExtra(key, false));
        }
        startActivity(intent);
        finish();
    }

    /**
     * Walks the manifest's file list in order. Each entry must have exactly one part giving a
     * relative path, digest and size; an installed file is accepted, otherwise its archive is
     * fetched and unpacked. reportedBytes counts finished files and must equal the manifest total
     * at the end.
     */
    private void syncResources() throws Exception {
        final var root = new JSONObject(new String(readAssetBytes(), StandardCharsets.UTF_8));
        // The manifest is rejected unless this field is exactly 542.
        if (root.getInt(StringDecoder.decode("514255544e48497844484342")) != 542) {
            throw new IllegalStateException(StringDecoder
                    .decode("57465e4b48464307514255544e4849"));
        }
        final JSONArray files = root.getJSONArray(StringDecoder.decode("4655444f4e514254"));
        final long totalBytes = root.getLong(StringDecoder.decode("52495746444c424378455e534254"));
        final var filesDirectory = getFilesDir().getCanonicalFile();
        final var installed = getSharedPreferences(StringDecoder.decode("465109455249434b42121315"),
                MODE_PRIVATE);
        // One 1 MiB buffer reused for hashing existing files and for unpacking.
        final byte[] scratch = new byte[1048576];
        long reportedBytes = 0;
        for (int index = 0; index < files.length(); index++) {
            // Checked once per file; the unpack loop checks again for each chunk.
            if (cancelled) {
                throw new InterruptedException();
            }
            final var object = files.getJSONObject(index);
            final JSONArray parts = object.getJSONArray(StringDecoder.decode("4a424a45425554"));
            if (parts.length() != 1) {
                throw new IllegalStateException(StringDecoder
                        .decode("4655444f4e5142074b465e485253"));
            }
            final var part = parts.getJSONObject(0);
            final String relativePath = part.getString(StringDecoder.decode("5746534f"));
            final String expectedDigest = part.getString(StringDecoder.decode("544f46151211"));
            final long fileBytes = part.getLong(StringDecoder.decode("544e5d42"));
            final var target = FileUtils.resolveChild(filesDirectory, relativePath);
            // digestKey names both the preferences entry that records the installed file and the
            // archive in the downloader's cache.
            final String digestKey = object.getString(StringDecoder.decode("4655444f4e5142"));
            // digest, modification time and length of the installed file, so unchanged files skip hashing
            final String installedMarker = expectedDigest + StringDecoder.decode("1d")
                    + target.lastModified() + StringDecoder.decode("1d") + target.length();
            // Fast path: no hashing when the length matches and the stored marker still equals
            // digest, modification time and length, so a file modified since install is hashed
            // again.
            if (target.isFile() && target.length() == fileBytes
                    && installedMarker.equals(installed.getString(digestKey, StringDecoder.decode("")))) {
                reportedBytes += fileBytes;
                postProgress(reportedBytes, totalBytes, index + 1, files.length(), true);
                continue;
            }
            // Slow path: the size matches but the marker does not, so the file is hashed; on a
            // match the marker is recorded and the download skipped.
            if (target.isFile() && target.length() == fileBytes) {
                try (var existing = new BufferedInputStream(new FileInputStream(target))) {
                    final var existingDigest = MessageDigest.getInstance(StringDecoder.decode("746f660a151211"));
                    int count;
                    while ((count = existing.read(scratch)) != -1) {
                        existingDigest.update(scratch, 0, count);
                    }
                    if (FileUtils.toHex(existingDigest.digest()).equals(expectedDigest)) {
                        installed.edit().putString(digestKey, installedMarker).commit();
                        reportedBytes += fileBytes;
                        postProgress(reportedBytes, totalBytes, index + 1, files.length(), true);
                        continue;
                    }
                }
            }
            // Size of the compressed archive, read from the file entry itself rather than from its
            // part.
            final long archiveBytes = object.getLong(StringDecoder.decode("544e5d42"));
            // Requires room for the archive and the unpacked file together plus 64 MiB (67108864
            // bytes) of headroom; e.g. a 300 MB file from a 100 MB archive needs 400 MB plus 64
            // MiB free.
            if (new android.os.StatFs(filesDirectory.getPath()).getAvailableBytes() < fileBytes
                    + archiveBytes + 67108864L) {
                throw new IOException(StringDecoder.decode("4e49545241414e444e424953075457464442"));
            }
            final var archive = downloader.downloadArchive(this, filesDirectory, index + 1,
                    files.length(), new URL(object.getString(StringDecoder.decode("52554b"))),
                    digestKey, archiveBytes, object.getString(StringDecoder.decode("544f46151211")));
            // The target's directory is created first, because the temporary file is written
            // beside the target.
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException(StringDecoder.decode("434e5542445348555e"));
            }
            // Unpacked data goes to a sibling temporary file, so the target is replaced only after
            // the content is verified and is never left half-written.
            final var uncompressed = FileUtils.resolveChild(filesDirectory,
                    relativePath + StringDecoder.decode("0946511213150957465553"));
            final var digest = MessageDigest.getInstance(StringDecoder.decode("746f660a151211"));
            try (var source = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), 1 << 20));
                 var output = new FileOutputStream(uncompressed)) {
                final ZipEntry entry = source.getNextEntry();
                // The archive's first entry must be a regular file whose name equals the manifest
                // path.
                if (entry == null || !entry.getName().equals(relativePath) || entry.isDirectory()) {
                    throw new IOException(StringDecoder.decode("424953555e"));
                }
                int count;
                long written = 0;
                while ((count = source.read(scratch)) != -1) {
                    if (cancelled) {
                        throw new InterruptedException();
                    }
                    written += count;
                    // Stops as soon as the output exceeds the declared size, so a bad archive
                    // cannot fill the disk.
                    if (written > fileBytes) {
                        throw new IOException(StringDecoder
                                .decode("48514255544e5d42"));
                    }
                    output.write(scratch, 0, count);
                    digest.update(scratch, 0, count);
                    postProgress(reportedBytes + written, totalBytes, index + 1, files.length(), false);
                }
                // After the loop the size must match exactly, the digest must equal the expected
                // one, and the archive must hold no second entry.
                if (written != fileBytes
                        || !FileUtils.toHex(digest.digest()).equals(expectedDigest) || source.getNextEntry() != null) {
                    throw new IOException(StringDecoder.decode("444f42444c54524a"));
                }
                // Flushes the data to storage before the rename, so the renamed file is complete
                // on disk.
                output.getFD().sync();
            }
            // Os.rename replaces any existing target in one step, so readers see either the old
            // file or the new one.
            Os.rename(uncompressed.getPath(), target.getPath());
            // The marker is rebuilt after the rename because the file's modification time and
            // length are final only now; a failed commit stops the sync.
            final String installedDigest = expectedDigest + StringDecoder.decode("1d")
                    + target.lastModified() + StringDecoder.decode("1d") + target.length();
            if (!installed.edit().putString(digestKey, installedDigest).commit()) {
                throw new IOException(StringDecoder.decode("444f42444c57484e4953"));
            }
            // The archive is deleted only after the marker is saved, so an interruption before
            // this point finds the cached archive and reuses it.
            if (!archive.delete()) {
                throw new IOException(StringDecoder.decode("55424a4851420744484a574b42534243074655444f4e5142"));
            }
            reportedBytes += fileBytes;
            postProgress(reportedBytes, totalBytes, index + 1, files.length(), true);
        }
        // Catches a manifest whose total disagrees with the sum of its file sizes.
        if (reportedBytes != totalBytes) {
            throw new IOException(StringDecoder.decode("534853464b"));
        }
    }

    /**
     * Used by the downloader: an update within 150 ms of the previous one is dropped unless
     * currentBytes equals totalBytes. E.g. calls at 0, 100 and 160 ms post the first and the
     * third.
     */
    private void reportProgress(long currentBytes, long totalBytes, int currentFile, int totalFiles) {
        final long now = SystemClock.elapsedRealtime();
        if (currentBytes != totalBytes && now - lastProgressTime < 150) {
            return;
        }
        lastProgressTime = now;
        runOnUiThread(new ProgressUpdater(this, currentBytes, totalBytes, currentFile, totalFiles, 0));
    }

    /**
     * Used by the sync loop; force bypasses the 150 ms throttle and is set for each completed or
     * skipped file, so the file count shown always advances.
     */
    private void postProgress(long currentBytes, long totalBytes, int currentFile, int totalFiles,
            boolean force) {
        final long now = SystemClock.elapsedRealtime();
        if (!force && now - lastProgressTime < 150) {
            return;
        }
        lastProgressTime = now;
        runOnUiThread(new ProgressUpdater(this, currentBytes, totalBytes, currentFile, totalFiles, 1));
    }

    /**
     * Static accessors through which ProgressUpdater reaches the views and the language flag.
     */
    static ProgressBar progressBarOf(DownloadActivity activity) {
        return activity.progressBar;
    }

    static TextView statusTextOf(DownloadActivity activity) {
        return activity.statusText;
    }

    static boolean usesAlternateLabels(DownloadActivity activity) {
        return activity.chinese;
    }

    private static final class Downloader {
        /**
         * Volatile because the UI thread reads it to disconnect while the worker sets and clears
         * it.
         */
        private volatile HttpURLConnection activeConnection;

        /**
         * Returns a checked archive named digestKey. It reuses a complete archive, resumes a
         * partial one with a Range request, or downloads it fresh. expectedBytes here is the
         * archive's own size.
         */
        private File downloadArchive(DownloadActivity activity, File filesDirectory, int currentFile,
                int totalFiles, URL source, String digestKey, long expectedBytes,
                String expectedDigest) throws Exception {
            // Archives are cached in a fixed subdirectory of the files directory, each named by
            // digestKey, with a partial download file and a metadata file beside it.
            final var archives = new File(filesDirectory, StringDecoder.decode("46510a434850494b484643121315"));
            // digestKey and expectedDigest must match fixed patterns, digestKey must not contain a
            // given sequence, and the archive size must lie in 1..400,000,000 bytes; digestKey is
            // then used as a file name.
            if (!digestKey.matches(StringDecoder.decode("7c660a7d460a5d170a1e7a7c660a7d460a5d170a1e09780a7a0d7b095d4e57"))
                    || digestKey.contains(StringDecoder.decode("0909")) || expectedBytes <= 0
                    || expectedBytes > 400_000_000 || !expectedDigest.matches(StringDecoder.decode("7c170a1e460a417a5c11135a"))) {
                throw new IOException(StringDecoder.decode("4e4951464b4e430748454d424453074e4943425f"));
            }
            if (!archives.isDirectory() && !archives.mkdirs()) {
                throw new IOException(StringDecoder.decode("434850494b48464307434e5542445348555e"));
            }
            final File archive = new File(archives, digestKey);
            final File partial = new File(archives, digestKey + StringDecoder.decode("0957465553"));
            final File archiveMetadata = new File(archives, digestKey + StringDecoder.decode("0942534640"));
            throwIfCancelled(activity);
            // A cached archive is returned only when its size and digest both match; otherwise it
            // is deleted and fetched again.
            if (archive.isFile()) {
                if (archive.length() == expectedBytes && computeFileDigest(archive).equals(expectedDigest)) {
                    return archive;
                }
                deleteIfExists(archive);
            }
            // A partial file longer than the archive cannot be resumed, so it and its stored tag
            // are dropped.
            if (partial.length() > expectedBytes) {
                deleteIfExists(partial);
                deleteIfExists(archiveMetadata);
            }
            // A partial file of full length is renamed into place if its digest matches, or
            // discarded with its tag if it does not.
            if (partial.isFile() && partial.length() == expectedBytes) {
                if (!computeFileDigest(partial).equals(expectedDigest)) {
                    deleteIfExists(partial);
                    deleteIfExists(archiveMetadata);
                } else {
                    if (!partial.renameTo(archive)) {
                        throw new IOException(StringDecoder
                                .decode("44484a4a4e5307434850494b484643"));
                    }
                    deleteIfExists(archiveMetadata);
                    return archive;
                }
            }
            long existingLength = partial.isFile() ? partial.length() : 0;
            // the stored ETag lets an interrupted download resume only against the same file on the server
            String expectedEtag = null;
            // The stored tag is used only when the metadata file is under 256 bytes and its text
            // matches the expected pattern; otherwise the resume request goes out without a tag.
            if (archiveMetadata.isFile() && archiveMetadata.length() < 256) {
                final var encodedEtag = new byte[(int) archiveMetadata.length()];
                try (var metadataStream = new java.io.DataInputStream(
                        new FileInputStream(archiveMetadata))) {
                    metadataStream.readFully(encodedEtag);
                }
                final var storedEtag = new String(encodedEtag, StandardCharsets.UTF_8);
                if (storedEtag.matches(StringDecoder.decode("057c79057b557b497a5c160b1517175a05"))) {
                    expectedEtag = storedEtag;
                }
            }
            HttpURLConnection connection = null;
            try {
                throwIfCancelled(activity);
                connection = openConnection(source, existingLength, expectedEtag);
                throwIfCancelled(activity);
                long fileOffset = existingLength;
                final int httpStatus = connection.getResponseCode();
                // 200 means the server sent the whole file instead of the requested range, so
                // writing restarts at offset 0 and the partial file is overwritten rather than
                // appended to.
                if (httpStatus == HttpURLConnection.HTTP_OK) {
                    fileOffset = 0;
                } else if (httpStatus != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException(StringDecoder.decode("6f73737707") + httpStatus);
                } else {
                    // For 206 the range header's three numbers must be the resume offset, the last
                    // byte and the full size; e.g. resuming a 1000-byte archive from 400 needs
                    // 400, 999 and 1000.
                    final String responseRange = connection
                            .getHeaderField(StringDecoder.decode("644849534249530a7546494042"));
                    final var rangeMatcher = java.util.regex.Pattern
                            .compile(StringDecoder.decode("455e534254070f7b430c0e0a0f7b430c0e080f7b430c0e"))
                            .matcher(responseRange == null ? "" : responseRange);
                    if (!rangeMatcher.matches() || Long.parseLong(rangeMatcher.group(1)) != existingLength
                            || Long.parseLong(rangeMatcher.group(2)) != expectedBytes - 1
                            || Long.parseLong(rangeMatcher.group(3)) != expectedBytes) {
                        throw new IOException(StringDecoder
                                .decode("4e4951464b4e43075546494042"));
                    }
                }
                // Only a missing content encoding or one specific value is accepted, so the
                // received bytes are the file bytes themselves.
                final String contentEncoding = connection.getContentEncoding();
                if (contentEncoding != null && !contentEncoding.equalsIgnoreCase(StringDecoder
                        .decode("4e434249534e535e"))) {
                    throw new IOException(StringDecoder
                            .decode("424944484342430748454d424453"));
                }
                // A known length must equal the bytes still missing, 600 in the example above; -1
                // (unknown) is allowed and the total is checked after the read.
                final long responseLength = connection.getContentLengthLong();
                if (responseLength >= 0 && responseLength != expectedBytes - fileOffset) {
                    throw new IOException(StringDecoder
                            .decode("4e4951464b4e43074b424940534f"));
                }
                // A valid tag is saved so a later resume can send it; when downloading from the
                // start without one, a stale tag from an earlier attempt is deleted.
                final String resourceTag = connection
                        .getHeaderField(StringDecoder.decode("62734640"));
                if (resourceTag != null && resourceTag.matches(StringDecoder
                        .decode("057c79057b557b497a5c160b1517175a05"))) {
                    try (var metadataOutput = new FileOutputStream(archiveMetadata)) {
                        metadataOutput.write(resourceTag.getBytes(StandardCharsets.UTF_8));
                    }
                } else if (fileOffset == 0) {
                    deleteIfExists(archiveMetadata);
                }
                final var buffer = new byte[1048576];
                activity.reportProgress(fileOffset, expectedBytes, currentFile, totalFiles);
                // Appends only when resuming; at offset 0 the partial file is truncated.
                final var append = fileOffset > 0;
                try (var responseBody = connection.getInputStream();
                     var fileOutput = new FileOutputStream(partial, append)) {
                    int receivedBytes;
                    while ((receivedBytes = responseBody.read(buffer)) != -1) {
                        throwIfCancelled(activity);
                        fileOffset += receivedBytes;
                        // Checked before writing, so the partial file never grows past the archive
                        // size.
                        if (fileOffset > expectedBytes) {
                            throw new IOException(StringDecoder
                                    .decode("48514255544e5d42075542545748495442"));
                        }
                        fileOutput.write(buffer, 0, receivedBytes);
                        activity.reportProgress(fileOffset, expectedBytes, currentFile, totalFiles);
                    }
                    fileOutput.getFD().sync();
                }
                // A short body leaves the partial file and its tag in place, so the next attempt
                // resumes where this one stopped.
                if (fileOffset != expectedBytes) {
                    throw new java.io.EOFException(StringDecoder
                            .decode("4e495342555552575342430748454d424453"));
                }
                // The connection is closed and unregistered before hashing, which can take long,
                // so a cancel no longer touches a finished connection.
                connection.disconnect();
                activeConnection = null;
                connection = null;
                throwIfCancelled(activity);
                // A digest mismatch discards the partial file and its tag, so the next try starts
                // from zero.
                if (!computeFileDigest(partial).equals(expectedDigest)) {
                    deleteIfExists(partial);
                    deleteIfExists(archiveMetadata);
                    throw new IOException(StringDecoder.decode("48454d42445307444f42444c54524a"));
                }
                if (!partial.renameTo(archive)) {
                    throw new IOException(StringDecoder.decode("44484a4a4e5307434850494b484643"));
                }
                deleteIfExists(archiveMetadata);
                return archive;
            } finally {
                // Runs on every exit, so the connection is always closed and unregistered even
                // after an exception.
                if (connection != null) {
                    connection.disconnect();
                }
                activeConnection = null;
            }
        }

        /**
         * The connection is registered before any network traffic, so a cancel can abort the
         * connect itself. Identity encoding keeps byte offsets equal to file offsets. The timeouts
         * turn a stalled connect or read into an error.
         */
        private HttpURLConnection openConnection(URL source, long existingLength, String expectedEtag)
                throws IOException {
            final var connection = (HttpURLConnection) source.openConnection();
            activeConnection = connection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Range asks for the bytes from existingLength onward; under HTTP, If-Range makes the
            // server send the whole file with 200 when the stored tag no longer matches.
            if (existingLength > 0) {
                connection.setRequestProperty("Range", "bytes=" + existingLength + "-");
                if (expectedEtag != null) {
                    connection.setRequestProperty("If-Range", expectedEtag);
                }
            }
            return connection;
        }

        /**
         * Called between network steps and before each write, turning a cancel into an
         * InterruptedException that unwinds through downloadArchive's finally block.
         */
        private static void throwIfCancelled(DownloadActivity activity)
                throws InterruptedException {
            if (activity.cancelled) {
                throw new InterruptedException();
            }
        }

        /**
         * A missing file is fine; one that exists but cannot be deleted is an error, so stale data
         * is never silently kept.
         */
        private static void deleteIfExists(File file) throws IOException {
            if (file.exists() && !file.delete()) {
                throw new IOException(StringDecoder.decode("55424a4851420744484a574b42534243074655444f4e5142"));
            }
        }

        /**
         * Streams the file through the same digest algorithm the sync loop uses and returns its
         * hex form, for comparison with manifest digests.
         */
        private static String computeFileDigest(File file) throws Exception {
            try (var input = new BufferedInputStream(new FileInputStream(file))) {
                final var digest = MessageDigest.getInstance(StringDecoder.decode("746f660a151211"));
                final var buffer = new byte[1048576];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
                return FileUtils.toHex(digest.digest());
            }
        }
    }
}
