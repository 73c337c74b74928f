package com.lanrimex.lagurockbaratoffline;

final class Audioplayer_1583683112_b779d355df$17 implements InfoCallback {

	final AudioItem item;
	final Audio621267 player;

	 Audioplayer_1583683112_b779d355df$17(Audio621267 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		player.removeDialog(3);
		player.loadingTask = null;
		player.pendingItem = null;
		player.trackInfoTitle = item.title;
		// With null info, artist, album and year are set to empty so values from a previous track
		// do not show. The fields are filled before dialog 2 is prepared and shown.
		if (trackinfo != null)
		{
			player.trackInfoArtist = trackinfo.artist;
			player.trackInfoAlbum = trackinfo.album;
			player.trackInfoYear = trackinfo.year;
		} else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
