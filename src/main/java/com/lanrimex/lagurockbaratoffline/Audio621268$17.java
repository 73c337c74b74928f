/*
 * Callback that copies a track-info lookup into the activity's track-info fields and shows dialog
 * 2, after removing dialog 3 and clearing infoTask and pendingItem. A null TrackInfo still opens
 * the dialog, with artist, album and year left empty.
 */
package com.lanrimex.lagurockbaratoffline;

final class Audio621268$17 implements InfoCallback {
	final Audio621268 activity;
	final AudioItem item;

	Audio621268$17(Audio621268 playerActivity, AudioItem audioItem) {
		activity = playerActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
