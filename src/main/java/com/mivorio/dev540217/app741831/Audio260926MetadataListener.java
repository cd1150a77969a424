package com.mivorio.dev540217.app741831;

final class Audio260926MetadataListener implements MetadataFetchTask.ErrorListener {
	private final Audio260926 activity;
	private final AudioItem item;

	Audio260926MetadataListener(Audio260926 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String s, int code) {
		// Codes -3 and -1 keep the raw text in lastBadHtml and then fall through. Code -2 and all
		// other codes keep nothing. Every error ends the fetch:
		// Audio260926UnableToGetTrackInfoRunnable closes dialog 3 and says so.
		switch (code) {
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			case MetadataFetchTask.ERROR_UNREACHABLE:
				this.activity.lastBadHtml = s;
			case -2:
			default:
				break;
		}
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.runOnUiThread(new Audio260926UnableToGetTrackInfoRunnable(this.activity));
	}
}
