package com.lanrimex.lagurockbaratoffline;

/**
 * Download callback bound to one item. Only IO_ERROR and MALFORMED_URL keep their URL, and each one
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
   public final void onStatus(String url, int status) {
      if(status == Downloader.IO_ERROR || status == Downloader.MALFORMED_URL) {
         this.activity.lastBadHtml = url;
      }

   }

   @Override
   public final void onResult(DownloadResult result) {
      this.activity.loadTrackInfo(this.item, result);
   }
}
