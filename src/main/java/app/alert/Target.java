/*
 * Immutable holder that pairs a DownloadActivity with a start index and an end index, and does
 * nothing beyond storing them.
 */
package app.alert;

public final class Target {
   public final DownloadActivity activity;
   public final int endIndex;
   public final int startIndex;

   public Target(DownloadActivity activity, int startIndex, int endIndex) {
      this.activity = activity;
      this.startIndex = startIndex;
      this.endIndex = endIndex;
   }
}
