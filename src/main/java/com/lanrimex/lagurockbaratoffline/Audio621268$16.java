package com.lanrimex.lagurockbaratoffline;

final class Audio621268$16 implements Downloader.DownloadCallback {
	final Audio621268 PlayerActivity;
	final AudioItem item;

	Audio621268$16(Audio621268 playerActivity, AudioItem audioItem) {
		PlayerActivity = playerActivity;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		PlayerActivity.showTrackInfo(item, result);
	}

	/**
	 * Keeps the HTML only for IO_ERROR and MALFORMED_URL. Other error codes are ignored here.
	 */
	@Override
	public final void onStatus(String html, int code) {
		if (code == Downloader.IO_ERROR || code == Downloader.MALFORMED_URL) {
			PlayerActivity.lastBadHtml = html;
		}
	}
}
