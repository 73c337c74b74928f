/*
 * Holds only the activity: unlike Audio621267$17 and $18, it clears no loading fields and sets no
 * track info before the toast.
 */
package com.lanrimex.lagurockbaratoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio621267$19 implements Runnable {
   final Audio621267 activity;
   Audio621267$19(Audio621267 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
