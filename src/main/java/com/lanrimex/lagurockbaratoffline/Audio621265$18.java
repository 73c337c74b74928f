package com.lanrimex.lagurockbaratoffline;

/**
 * Fills the info fields from the item alone, with empty track details. Unlike onTrackInfo, this
 * prepares the dialog before the fields are set.
 */
final class Audio621265$18 implements Runnable {
   final AudioItem item;
   final Audio621265 activity;
   Audio621265$18(Audio621265 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio621265.cancelInfoRequest(this.activity);
      Audio621265.prepareInfoDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
      this.activity.infoExtra = "";
      this.activity.infoDescription = this.item.description;
      Audio621265.updateInfoFields(this.activity);
      this.activity.infoRequested = true;
      this.activity.showDialog(2);
   }
}
