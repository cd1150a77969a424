package com.mivorio.dev540217.app741831;

/**
 * Carries the item captured at creation into each result, whichever item is current later.
 */
final class Audio260923$16 implements MetadataFetchTask.InfoListener {
	final Audio260923 audio260923;
	final AudioItem item;

	Audio260923$16(Audio260923 audio, AudioItem item) {
		this.audio260923 = audio;
		this.item = item;
	}

	@Override
	public final void onItemResolved(TrackInfo2 trackInfo2) {
		this.audio260923.updateTrackInfoView(item, trackInfo2);
	}

	@Override
	public final void onResolveError(String s, int i) {
		// only these error codes keep the received text
		switch (i) {
		case -3:
		case -1:
			audio260923.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
