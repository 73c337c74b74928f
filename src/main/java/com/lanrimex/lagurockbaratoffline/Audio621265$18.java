/*
 * Makes exactly the updates that Audio621265$17 makes when its info is null, as a Runnable that
 * needs no TrackInfo.
 */
package com.lanrimex.lagurockbaratoffline;

/**
 * Fills the info fields from the item alone, with empty track details, and shows dialog 2.
 */
final class Audio621265$18 implements Runnable {
   final AudioItem item;
   final Audio621267 activity;
   Audio621265$18(Audio621267 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and loadingTask and pendingItem are cleared first, so the activity
      // holds no pending load by the time dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.loadingTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
