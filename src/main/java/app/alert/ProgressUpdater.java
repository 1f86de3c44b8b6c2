/*
 * A runnable that shows download progress on a DownloadActivity. The progress bar gets thousandths
 * of the total bytes, and the status text shows the item index, the total count and the megabytes
 * done and total. Mode 0 and every other mode differ only in the labels used, and each pair of
 * labels comes in two language sets chosen by usesAlternateLabels. Nothing is updated once the
 * activity is finishing or destroyed, since the runnable may run after the screen has closed.
 */
package app.alert;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressUpdater implements Runnable {
   public final DownloadActivity activity;
   public final long downloadedBytes;
   public final int index;
   public final int mode;
   public final int totalAssets;
   public final long totalBytes;

   public ProgressUpdater(DownloadActivity activity, long downloadedBytes, long totalBytes, int index, int totalAssets, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.downloadedBytes = downloadedBytes;
      this.totalBytes = totalBytes;
      this.index = index;
      this.totalAssets = totalAssets;
   }

   @Override
   public final void run() {
      switch(mode) {
      case 0: {
         if (!activity.isFinishing() && !activity.isDestroyed()) {
            ProgressBar bar = DownloadActivity.progressBarOf(activity);
            // Dividing by max(1, total) avoids dividing by zero; 512 MiB of 2048 MiB gives 250,
            // which is the full 0..1000 range as long as downloaded doesn't exceed total.
            bar.setProgress((int)(1000L * downloadedBytes / Math.max(1L, totalBytes)));
            TextView view = DownloadActivity.statusTextOf(activity);
            StringBuilder builder = new StringBuilder()
               .append(DownloadActivity.usesAlternateLabels(activity)
                  ? StringDecoder.decode("f7b0f797f794f6a7f6a4f790f79df79707f6a0f797f6a6f6a5f79f07")
                  : StringDecoder.decode("634850494b4846434e4940075746555307")).append(index);
            String separator = StringDecoder.decode("08");
            // Integer division by 1048576 truncates to whole MiB, so 1.5 MiB shows as 1.
            view.setText(builder.append(separator).append(totalAssets).append(StringDecoder.decode("07e59007")).append(downloadedBytes / 1048576L)
               .append(separator).append(totalBytes / 1048576L).append(StringDecoder.decode("076a4e65")).toString());
         }
         return;
      }
      default: {
         // Same update as mode 0; only the label strings differ.
         if (!activity.isFinishing() && !activity.isDestroyed()) {
            ProgressBar bar = DownloadActivity.progressBarOf(activity);
            bar.setProgress((int)(1000L * downloadedBytes / Math.max(1L, totalBytes)));
            TextView view = DownloadActivity.statusTextOf(activity);
            StringBuilder builder = new StringBuilder()
               .append(DownloadActivity.usesAlternateLabels(activity)
                  ? StringDecoder.decode("f7b8f799f793f794f799f6a5f799f795f79df79707f79ff794f6a7f799f795f6acf6a207f793f797f79af79af6acf6a207")
                  : StringDecoder.decode("7755425746554e49400740464a42074346534607")).append(index);
            String separator = StringDecoder.decode("08");
            view.setText(builder.append(separator).append(totalAssets).append(StringDecoder.decode("07e59007")).append(downloadedBytes / 1048576L)
               .append(separator).append(totalBytes / 1048576L).append(StringDecoder.decode("076a4e65")).toString());
         }
         return;
      }
      }
   }
}
