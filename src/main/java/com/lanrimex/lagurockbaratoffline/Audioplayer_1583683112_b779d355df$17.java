package com.lanrimex.lagurockbaratoffline;

final class Audioplayer_1583683112_b779d355df$17 implements InfoCallback {

	final AudioItem item;
	final Audioplayer_1583683112_b779d355df player;

	 Audioplayer_1583683112_b779d355df$17(Audioplayer_1583683112_b779d355df audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

	@Override
	public final void onInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		player.removeDialog(3);
		Audioplayer_1583683112_b779d355df.clearTrackInfoRequest(player);
		player.trackTitle = item.title;
		// With null info, artist, album and genre are set to empty so values from a previous track
		// do not show. The fields are filled before dialog 2 is prepared and shown.
		if (trackinfo != null)
		{
			player.trackArtist = trackinfo.artist;
			player.trackAlbum = trackinfo.album;
			player.trackGenre = trackinfo.genre;
		} else
		{
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}
		player.trackComment = "";
		player.trackFileName = item.fileName;
		Audioplayer_1583683112_b779d355df.updateTrackInfo(player);
		player.showingTrackInfo = true;
		Audioplayer_1583683112_b779d355df.prepareTrackInfoDialog(player);
		player.showDialog(2);
	}
}
