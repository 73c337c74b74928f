package com.lanrimex.lagurockbaratoffline;

/**
 * Download callback bound to one item. Only statuses -3 and -1 keep their message, and each one
 * overwrites the activity's lastBadHtml.
 */
final class Audio621267$16 implements Downloader.DownloadCallback {
   final AudioItem item;
   final Audio621267 activity;
   Audio621267$16(Audio621267 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStatus(String message, int status) {
      if(status == -3 || status == -1) {
         this.activity.lastBadHtml = message;
      }

   }

   @Override
   public final void onResult(DownloadResult result) {
      this.activity.loadTrackInfo(this.item, result);
   }
}
