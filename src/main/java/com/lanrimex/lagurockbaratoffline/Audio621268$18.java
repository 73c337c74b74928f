/*
 * Runnable that fills the activity's track-info fields from the item alone, leaving artist, album,
 * year and shoutcast blank, then shows dialog 2. The result is the same state the null-info path
 * of Audio621268$17 produces.
 */
package com.lanrimex.lagurockbaratoffline;

final class Audio621268$18
	implements Runnable
{

	Audio621268$18(Audio621268 playerActivity, AudioItem audioItem)
	{
		activity = playerActivity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio621268 activity;
	final AudioItem item;
}
