package com.lanrimex.lagurockbaratoffline;

final class Audio621268$16 implements Downloader.DownloadCallback {
	final Audio621268 activity;
	final AudioItem item;

	Audio621268$16(Audio621268 playerActivity, AudioItem audioItem) {
		activity = playerActivity;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	/**
	 * Keeps the URL only for IO_ERROR and MALFORMED_URL. Other error codes are ignored here.
	 */
	@Override
	public final void onStatus(String url, int status) {
		if (status == Downloader.IO_ERROR || status == Downloader.MALFORMED_URL) {
			activity.lastBadHtml = url;
		}
	}
}
