package com.lanrimex.lagurockbaratoffline;

final class Audio621268$16 implements Downloader.DownloadCallback {
	final Audio621268 PlayerActivity;
	final AudioItem item;

	Audio621268$16(Audio621268 playerActivity, AudioItem audioItem) {
		PlayerActivity = playerActivity;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		Audio621268.showTrackInfo(PlayerActivity, item, result);
	}

	/**
	 * Keeps the HTML only for codes -3 and -1. Other error codes are ignored here.
	 */
	@Override
	public final void onDownloadError(String html, int code) {
		if (code == -3 || code == -1) {
			PlayerActivity.lastBadHtml = html;
		}
	}
}
