package com.lanrimex.lagurockbaratoffline;

final class Audioplayer_1583683112_b779d355df$18 implements Runnable {


	final AudioItem item;
	final Audio621267 player;

	 Audioplayer_1583683112_b779d355df$18(Audio621267 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

	@Override
	public final void run()
	{
		// Fallback display using only the item's title and description. Artist, album, year and
		// stream info are blanked so no earlier track's values appear.
		player.removeDialog(3);
		player.loadingTask = null;
		player.pendingItem = null;
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
