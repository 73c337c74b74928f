/*
 * When track info arrives for the bound item, clears the activity's loading state (dialog 3,
 * loadingTask, pendingItem), stores the item's title and description and the info's artist, album
 * and year in the activity's trackInfo fields, then shows dialog 2.
 */
package com.lanrimex.lagurockbaratoffline;

final class Audio621267$17 implements InfoCallback {
   final AudioItem item;
   final Audio621267 activity;
   Audio621267$17(Audio621267 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.loadingTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null info still opens dialog 2, with artist, album and year set to empty strings.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      // showingTrackInfo is set before dialog 2 is shown.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
