package com.lanrimex.lagurockbaratoffline;

final class Audioplayer_1583683112_b779d355df$18 implements Runnable {


	final AudioItem item;
	final Audioplayer_1583683112_b779d355df player;

	 Audioplayer_1583683112_b779d355df$18(Audioplayer_1583683112_b779d355df audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

	@Override
	public final void run()
	{
		// Fallback display using only the item's title and file name. Artist, album, genre and
		// comment are blanked so no earlier track's values appear.
		player.removeDialog(3);
		Audioplayer_1583683112_b779d355df.clearTrackInfoRequest(player);
		Audioplayer_1583683112_b779d355df.prepareTrackInfoDialog(player);
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackFileName = item.fileName;
		Audioplayer_1583683112_b779d355df.updateTrackInfo(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
