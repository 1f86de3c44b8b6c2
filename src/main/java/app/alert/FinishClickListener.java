/*
 * Dialog click handler that finishes the DownloadActivity held as the target of the parent
 * ReceiverRunnable's second field, cast to TaskRunnable.
 */
package app.alert;

import android.content.DialogInterface;

public final class FinishClickListener implements DialogInterface.OnClickListener {
   public final ReceiverRunnable parent;

   public FinishClickListener(ReceiverRunnable parent) {
      this.parent = parent;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      ((DownloadActivity)((TaskRunnable)this.parent.second).target).finish();
   }
}
