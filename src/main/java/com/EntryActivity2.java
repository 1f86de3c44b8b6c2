/*
 * Prepares game data on first launch, then hands off to the game. Unless a ready marker exists in
 * the files directory, it checks that every archive named by the last segment of a data URL is
 * present, readable and a valid zip, and that there is enough free space. It then extracts each
 * archive into the parent of the files directory and writes the marker. The work runs on a thread
 * started by startInstall. The static instance and busy fields let a recreated activity keep
 * receiving the status, progress and retry updates, all of them posted to the main thread.
 * downloadFile and openConnection provide resumable HTTP download into a .part file with manual
 * redirect handling.
 */
package com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EntryActivity2 extends Activity {

    /**
     * VERSION is part of every archive name, and so of every extracted marker, as well as the
     * ready marker name. Changing it makes all earlier markers and archives stop matching.
     */
    public static final String VERSION = "1.0.254260";
    // 数据包地址，URL 的最后一段即本地文件名
    public static final String[] DATA_URLS = new String[] {
            "https://downloads.example/sifu/data1-v" + VERSION,
            "https://downloads.example/sifu/data2-v" + VERSION,
            "https://downloads.example/sifu/data3-v" + VERSION,
            "https://downloads.example/sifu/data4-v" + VERSION,
    };
    // 所有数据就绪后写入的标记文件,存在即跳过启动器
    public static final String READY_MARKER = ".sifu_data_ready_v" + VERSION;

    // 下载中的临时文件后缀,完成后重命名为正式名
    public static final String PART_SUFFIX = ".part";
    // Marks an archive as extracted, so a retry after its deletion skips it.
    public static final String EXTRACTED_SUFFIX = ".extracted";
    /**
     * With 5 attempts, downloadFile sleeps 2, 4, 6 and 8 seconds between them (20 s in all) and
     * does not sleep after the last one.
     */
    public static final int MAX_ATTEMPTS = 5;
    public static final String GAME_ACTIVITY = "com.epicgames.ue4.GameActivity";

    public static final boolean ENABLED = true;

    /**
     * Set in onCreate and cleared in onDestroy. Every UI post looks it up when it runs, so a
     * worker started by an earlier activity updates whichever one is current. It is volatile
     * because the worker thread reads it.
     */
    public static volatile EntryActivity2 instance;
    /**
     * Static so it outlives a recreated activity. It is true from startInstall until the worker's
     * finally block, and onCreate and the retry button check it so that only one install runs at a
     * time.
     */
    public static volatile boolean busy = false;
    public Handler mainHandler;

    public TextView messageView;
    public TextView statusView;
    public TextView detailView;
    public ProgressBar progressBar;
    public Button retryButton;

    /**
     * Chosen once from the default locale's language code; it selects every user-visible string
     * and error message.
     */
    public boolean chineseUi;

    public static void runInstall(EntryActivity2 activity) throws Exception {
        activity.installData();
    }

    public static void proceedToGame(EntryActivity2 activity) {
        activity.startGameActivity();
    }

    public static void postToUi(EntryActivity2 activity, Runnable runnable) {
        activity.postToMainThread(runnable);
    }

    public static void showStatus(EntryActivity2 activity, String text) {
        activity.setStatusText(text);
    }

    /**
     * May return null between an activity's destruction and the next onCreate.
     */
    public static EntryActivity2 getInstance() {
        return instance;
    }

    public static boolean isBusy() {
        return busy;
    }

    /**
     * Returns the value it stores so the call can be used inside an expression.
     */
    public static boolean setBusy(boolean value) {
        busy = value;
        return value;
    }

    public static void retryInstall(EntryActivity2 activity) {
        activity.startInstall();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
        chineseUi = Locale.getDefault().getLanguage().startsWith("zh");

        // Must be set before startInstall, because postToMainThread drops every runnable while
        // instance is null.
        instance = this;
        // 安装/下载期间保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When the marker exists, no layout is built: the game is started and this activity
        // finishes at once.
        File marker = new File(getFilesDir(), READY_MARKER);
        if (marker.exists()) {
            startGameActivity();
            return;
        }

        buildLayout();

        // A busy flag here means a worker from an earlier instance is still running. This instance
        // only waits and receives its updates through instance, and the retry button stays hidden.
        if (!busy) {
            startInstall();
        } else {
            messageView.setText(chineseUi ? "正在后台处理，请稍候..." : "Working in background, please wait...");
        }
    }

    /**
     * Must run before startInstall, which hides retryButton and would fail on a null field.
     */
    public final void buildLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(40, 0, 40, 0);
        layout.setBackgroundColor(0xFF101010);

        messageView = new TextView(this);
        messageView.setText(chineseUi
                ? "首次运行需要下载数据资源\n建议在 Wi-Fi 环境下进行，中途退出可断点续传"
                : "First run needs to download game data.\nWi-Fi recommended, resumable if you quit.");
        messageView.setTextSize(15);
        messageView.setTextColor(0xFFEEEEEE);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, 80, 0, 24);

        statusView = new TextView(this);
        statusView.setText(chineseUi ? "准备中..." : "Preparing...");
        statusView.setTextSize(13);
        statusView.setTextColor(0xFF999999);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, 8, 0, 8);
        statusView.setMaxLines(2);

        // The horizontal style gives a determinate bar; its max of 100 matches the percentages
        // computed by the progress updaters.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        detailView = new TextView(this);
        detailView.setText("");
        detailView.setTextSize(13);
        detailView.setTextColor(0xFF34FFFF);
        detailView.setGravity(Gravity.CENTER);
        detailView.setPadding(0, 8, 0, 8);

        retryButton = new Button(this);
        retryButton.setText(chineseUi ? "重试" : "Retry");
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Ignores taps while a worker runs, including the short gap between the retry
                // button showing and busy being cleared.
                if (!busy) retryInstall(EntryActivity2.this);
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(messageView, lp);
        layout.addView(statusView, lp);
        layout.addView(progressBar, lp);
        layout.addView(detailView, lp);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(retryButton, lp2);

        setContentView(layout);
    }

    // 字节数格式化为 GB 文本
    public static String formatBytes(long bytes) {
        return formatGigabytes(bytes);
    }

    public static String formatGigabytes(long bytes) {
        // Divides by 1024 three times in float and keeps one decimal, with Locale.US so the
        // separator is always a dot: 1610612736 bytes gives "1.5GB".
        return String.format(Locale.US, "%.1fGB", bytes / 1024f / 1024f / 1024f);
    }

    /**
     * Runs on the worker thread and throws on the first problem. Its status text goes through
     * postToMainThread, so it never touches views directly.
     */
    public final void installData() throws Exception {
        File dataDir = getFilesDir();
        // The parent of the files directory is both the extraction target and the volume whose
        // free space is checked.
        File parentDir = dataDir.getParentFile();
        if (parentDir == null) {
            throw new Exception("dataDir == null");
        }

        setStatusText(chineseUi ? "跳过下载，检查本地压缩包..." : "Skip download, checking local archives...");

        // 按 URL 的最后一段当作 partName，校验 part 存在 + 可读 + 是合法 zip，再解压。
        for (String url : DATA_URLS) {
            // This first pass only validates. A missing, unreadable or corrupt archive fails the
            // run before anything is extracted or deleted.
            String partName = fileNameOf(url);
            File part = new File(dataDir, partName);
            // An extracted archive has already been deleted, so its marker is what lets a retry
            // skip it.
            if (new File(dataDir, partName + EXTRACTED_SUFFIX).exists()) {
                continue;
            }
            if (!part.exists()) {
                throw new Exception((chineseUi ? "缺少文件: " : "Missing file: ") + part.getAbsolutePath());
            }
            if (!part.canRead()) {
                // Grants read permission to everyone. If the file is still unreadable the run
                // stops, and the repair hint is added only to the Chinese message.
                part.setReadable(true, false);
                if (!part.canRead()) {
                    throw new Exception((chineseUi ? "文件不可读(属主/权限/SELinux): "
                            : "Unreadable (owner/perm/SELinux): ") + part.getAbsolutePath()
                            + (chineseUi ? "\n修复: su -c \"cat 原文件 > " + part.getAbsolutePath()
                                    + " && restorecon " + part.getAbsolutePath() + "\""
                                    : ""));
                }
            }
            // 打开一次以验证 zip 结构
            new ZipFile(part, Charset.forName("UTF-8")).close();
        }

        // 可用空间至少要能容纳最大的一个压缩包
        long largestPartSize = 0;
        // Only archives still on disk count; deleted, extracted ones add 0. Example: remaining
        // archives of 2 GB and 3 GB with 2.5 GB free fail with "need ~3.0GB, available 2.5GB".
        for (String url : DATA_URLS) {
            File part = new File(dataDir, fileNameOf(url));
            if (part.exists() && part.length() > largestPartSize) {
                largestPartSize = part.length();
            }
        }
        StatFs stat = new StatFs(parentDir.getAbsolutePath());
        long available = stat.getAvailableBytes();
        if (available < largestPartSize) {
            throw new Exception((chineseUi ? "存储空间不足：约需 " : "Not enough storage: need ~")
                    + formatGigabytes(largestPartSize) + (chineseUi ? "，可用 " : ", available ") + formatGigabytes(available));
        }

        // The second pass extracts in DATA_URLS order and shows a 1-based counter such as "(2/4)".
        for (int i = 0; i < DATA_URLS.length; i++) {
            String partName = fileNameOf(DATA_URLS[i]);
            File part = new File(dataDir, partName);
            File extracted = new File(dataDir, partName + EXTRACTED_SUFFIX);
            if (extracted.exists()) {
                continue;
            }
            setStatusText((chineseUi ? "正在解压" : "Extracting") + " (" + (i + 1) + "/" + DATA_URLS.length + ")  " + partName);
            extractZip(part, parentDir);
            // Each archive is deleted right after its own extraction, freeing space before the
            // next one. Its marker, written before the delete, lets a retry skip it.
            extracted.createNewFile();
            part.delete();
        }

        // Written only after every archive is extracted; onCreate checks only that the file
        // exists, not its content.
        File marker = new File(getFilesDir(), READY_MARKER);
        OutputStream fos = new FileOutputStream(marker);
        try {
            fos.write("ok".getBytes("UTF-8"));
            fos.flush();
        } finally {
            fos.close();
        }

        setStatusText(chineseUi ? "处理完成，正在启动游戏..." : "Done, starting game...");
    }

    /**
     * 断点续传下载到 target，先写入 .part 临时文件，失败时按递增间隔重试
     */
    public final long downloadFile(String url, File target, long baseOffset) throws IOException {
        // Bytes go to the target name plus ".part", and that file's length is the resume offset
        // for each attempt.
        File partFile = new File(target.getParentFile(), target.getName() + PART_SUFFIX);
        IOException lastError = null;
        int attempt = 1;
        while (attempt <= MAX_ATTEMPTS) {
            HttpURLConnection connection = null;
            InputStream is = null;
            RandomAccessFile raf = null;
            try {
                long downloaded;
                if (partFile.exists()) {
                    downloaded = partFile.length();
                } else {
                    downloaded = 0L;
                }
                // A positive offset makes openConnection send a Range header from that byte.
                connection = openConnection(url, downloaded);
                int responseCode = connection.getResponseCode();
                boolean resume;
                // 206 means the server honoured the range, so writing continues at the offset. 200
                // means the full body is coming, so the part file is truncated. Any other code
                // throws and uses up an attempt.
                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    resume = true;
                } else {
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + responseCode);
                    }
                    // 服务器不支持续传，从头下载
                    downloaded = 0L;
                    resume = false;
                }
                // For a 206 the length covers only the remaining bytes, so the offset is added
                // back. Example: a 40 MB part and 60 MB remaining give an expected 100 MB. An
                // unknown length (-1) leaves expectedSize at -1, which skips the size check and
                // makes progress indeterminate.
                long contentLength = connection.getContentLength();
                long lastReported = -1L;
                long expectedSize;
                if (contentLength >= 0L) {
                    expectedSize = contentLength + downloaded;
                } else {
                    expectedSize = -1L;
                }
                is = new BufferedInputStream(connection.getInputStream(), 65536);
                raf = new RandomAccessFile(partFile, "rw");
                if (resume) {
                    raf.seek(downloaded);
                } else {
                    raf.setLength(0L);
                }
                byte[] buf = new byte[65536];
                while (true) {
                    int n = is.read(buf);
                    if (n == -1) {
                        break;
                    }
                    raf.write(buf, 0, n);
                    downloaded += n;
                    // 每 512KB 刷新一次进度
                    if (lastReported >= 0L && downloaded - lastReported < 524288L) {
                        continue;
                    }
                    updateDownloadProgress(baseOffset, downloaded, expectedSize);
                    lastReported = downloaded;
                }
                // Syncs to disk before the size check and rename, so a finished file is never only
                // in cache.
                raf.getFD().sync();
                raf.close();
                is.close();
                connection.disconnect();
                // A short or long body fails the attempt but keeps the part file, so the next
                // attempt resumes from its length.
                if (expectedSize > 0L && downloaded != expectedSize) {
                    throw new IOException((chineseUi ? "大小校验失败 " : "size mismatch ")
                            + downloaded + "/" + expectedSize);
                }
                // Any old target is removed first. If the rename still fails, the part is copied
                // over and then deleted.
                if (target.exists()) {
                    target.delete();
                }
                if (!partFile.renameTo(target)) {
                    copyFile(partFile, target);
                    partFile.delete();
                }
                return downloaded;
            } catch (IOException e) {
                lastError = e;
                if (attempt < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(attempt * 2000L);
                    } catch (InterruptedException ignored) {
                        // 被打断时直接进入下一次尝试
                    }
                }
                attempt++;
            } finally {
                // A failed attempt releases its file, stream and connection here; after a
                // success these calls do nothing.
                try {
                    if (raf != null) raf.close();
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                if (connection != null) connection.disconnect();
            }
        }
        // Reached only after every attempt has failed, so lastError holds the last failure.
        throw lastError;
    }

    /**
     * 打开连接并手动跟随重定向，offset > 0 时请求续传
     */
    public final HttpURLConnection openConnection(String url, long offset) throws IOException {
        // Follows at most 5 redirects by hand, because automatic following is turned off. Each hop
        // is a new connection carrying the same Range header.
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            if (offset > 0L) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            // Any code other than 301, 302, 307 or 308, errors included, is returned to the caller
            // to judge.
            int responseCode = connection.getResponseCode();
            if (responseCode != 301 && responseCode != 302 && responseCode != 307 && responseCode != 308) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.length() == 0) {
                throw new IOException("redirect without Location");
            }
            url = new URL(new URL(url), location).toString();
        }
        throw new IOException("too many redirects");
    }

    public static String fileNameOf(String url) {
        // Takes everything after the last '/'; a URL without a '/' is returned whole, and a
        // trailing '/' gives an empty name.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public final void extractZip(File zipFile, File destDir) throws IOException {
        ZipFile zip = new ZipFile(zipFile, Charset.forName("UTF-8"));
        try {
            String canonicalDest = destDir.getCanonicalPath();
            // The trailing separator stops a sibling such as "/data/app2" from passing as inside
            // "/data/app".
            String prefix = canonicalDest + File.separator;
            int total = zip.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buf = new byte[65536];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File outFile = new File(destDir, entry.getName());
                // 防 zip out-of-path：解析后的规范路径必须落在目标目录内
                String canon = outFile.getCanonicalPath();
                // Entries that resolve outside the destination are skipped without error and are
                // not counted in done, so progress may stay below 100%.
                if (!canon.startsWith(prefix) && !canon.equals(canonicalDest)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    InputStream is = zip.getInputStream(entry);
                    // The output stream overwrites any existing file; the single buffer is reused
                    // for every entry.
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile), 65536);
                    try {
                        int n;
                        while ((n = is.read(buf)) != -1) {
                            os.write(buf, 0, n);
                        }
                    } finally {
                        os.close();
                        is.close();
                    }
                }
                done++;
                // Reports only every 100th entry. With 250 entries the bar shows 40% and 80%, and
                // the last 50 are not reported.
                if (done % 100 == 0) {
                    updateExtractProgress(done, total);
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * UI 线程更新下载进度
     */
    public final void updateDownloadProgress(final long baseOffset, final long downloaded, final long total) {
        // Each runnable looks up the current instance when it runs and skips one that is
        // finishing, so late updates never reach a stale activity.
        postToMainThread(new Runnable() {
            @Override public void run() {
                EntryActivity2 activity = getInstance();
                if (activity == null || activity.isFinishing()) return;
                if (total > 0) {
                    long totalWithBase = baseOffset + total;
                    long currentWithBase = baseOffset + downloaded;
                    // Percent includes baseOffset, while the text shows only this file's bytes.
                    // Example: base 0, 50 MB of 200 MB gives 25%.
                    int percent = (int) (currentWithBase * 100 / totalWithBase);
                    activity.progressBar.setProgress(percent);
                    activity.detailView.setText(percent + "%   " + formatBytes(downloaded) + " / " + formatBytes(total));
                } else {
                    // The bar stays indeterminate until updateExtractProgress clears it.
                    activity.progressBar.setIndeterminate(true);
                    activity.detailView.setText(formatBytes(downloaded));
                }
            }
        });
    }

    /**
     * UI 线程更新解压进度
     */
    public final void updateExtractProgress(final int done, final int total) {
        postToMainThread(new Runnable() {
            @Override public void run() {
                EntryActivity2 activity = getInstance();
                if (activity == null || activity.isFinishing()) return;
                activity.progressBar.setIndeterminate(false);
                // Math.max keeps an empty archive from dividing by zero; 100 of 400 entries gives
                // 25%.
                activity.progressBar.setProgress(done * 100 / Math.max(1, total));
                activity.detailView.setText((done * 100 / Math.max(1, total)) + "%");
            }
        });
    }

    /**
     * Safe to call from any thread, because the view is only touched inside the posted runnable.
     */
    public final void setStatusText(final String text) {
        postToMainThread(new Runnable() {
            @Override public void run() {
                EntryActivity2 activity = getInstance();
                if (activity == null || activity.isFinishing()) return;
                activity.statusView.setText(text);
            }
        });
    }

    public final void startInstall() {
        // Set on the main thread before the worker starts, so onCreate and the retry button see
        // the install as running at once.
        busy = true;
        retryButton.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    installData();
                    postToUi(EntryActivity2.this, new Runnable() {
                        @Override public void run() {
                            // A recreated activity is the current instance, so that one hands off.
                            EntryActivity2 activity = getInstance();
                            if (activity != null) proceedToGame(activity);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Shows the exception class and message in the status line, then shows the
                    // retry button.
                    showStatus(EntryActivity2.this, (chineseUi ? "处理失败：" : "Failed: ") + e.getClass().getSimpleName() + ": " + e.getMessage());
                    postToUi(EntryActivity2.this, new Runnable() {
                        @Override public void run() {
                            EntryActivity2 activity = getInstance();
                            if (activity == null || activity.isFinishing()) return;
                            activity.retryButton.setVisibility(View.VISIBLE);
                        }
                    });
                } finally {
                    // Cleared only after the success or failure runnables have been posted, so an
                    // early retry tap is ignored until the worker is done.
                    busy = false;
                }
            }
        }).start();
    }

    public final void postToMainThread(Runnable r) {
        EntryActivity2 activity = getInstance();
        // Runnables posted while no activity is registered are dropped, not queued.
        if (activity == null) return;
        activity.mainHandler.post(r);
    }

    @Override
    public void onBackPressed() {
        // The toast only informs; the activity still finishes normally, and the worker thread
        // keeps running.
        if (busy) {
            Toast.makeText(this, chineseUi ? "后台继续处理，稍后再进即可续传" : "Keeping working in background", Toast.LENGTH_SHORT).show();
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears instance only if it still points here, so a newer activity created before this
        // one's destroy stays registered.
        if (instance == this) instance = null;
    }

    /**
     * 复制文件
     */
    public static void copyFile(File src, File dst) throws IOException {
        // Overwrites dst and closes both streams in the finally block.
        InputStream is = new FileInputStream(src);
        OutputStream os = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } finally {
            os.close();
            is.close();
        }
    }

    public final void startGameActivity() {
        try {
            Intent intent = new Intent();
            // Launch failures are only printed, and finish() runs either way, so this activity
            // always leaves the back stack.
            intent.setClassName(this, "com.epicgames.ue4.SplashActivity");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
