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
      // Dialog 3 is closed and the pending request cancelled before the info fields are filled
      // from the item and the reply.
      this.activity.removeDialog(3);
      Audio621267.cancelInfoRequest(this.activity);
      this.activity.infoTitle = this.item.title;
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoComment = info.comment;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoComment = "";
      }

      this.activity.infoExtra = "";
      this.activity.infoDescription = this.item.description;
      Audio621267.updateInfoFields(this.activity);
      // infoRequested is set before dialog 2 is shown.
      this.activity.infoRequested = true;
      Audio621267.prepareInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
