package com.mivorio.dev540217.app741831;

/**
 * Carries the item captured at creation into each result, whichever item is current later. Every
 * error ends the fetch: $19 closes dialog 3 and says so.
 */
final class Audio260923$16 implements MetadataFetchTask.ErrorListener {
	final Audio260923 audio260923;
	final AudioItem item;

	Audio260923$16(Audio260923 audio, AudioItem item) {
		this.audio260923 = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackInfo2) {
		this.audio260923.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String s, int i) {
		// only these error codes keep the received text
		switch (i) {
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_UNREACHABLE:
			audio260923.lastBadHtml = s;
			break;

		default:
			break;
		}
		audio260923.trackInfoTask = null;
		audio260923.pendingTrackInfoItem = null;
		audio260923.runOnUiThread(new Audio260923$19(audio260923));
	}
}
