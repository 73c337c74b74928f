package com.lanrimex.lagurockbaratoffline;

final class Audioplayer_1583683112_b779d355df$16 implements Downloader.DownloadCallback {


	final AudioItem item;
	final Audio621267 player;

	 Audioplayer_1583683112_b779d355df$16(Audio621267 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

	@Override
	public final void onResult(DownloadResult result)
	{
		player.loadTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String url, int status)
	{
		// Only IO_ERROR and MALFORMED_URL record the URL, and a later such call overwrites it. Other
		// statuses are ignored.
		if (status == Downloader.IO_ERROR || status == Downloader.MALFORMED_URL)
			player.lastBadHtml = url;
	}
}
