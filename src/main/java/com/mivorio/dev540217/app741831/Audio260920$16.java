package com.mivorio.dev540217.app741831;

import com.mivorio.dev540217.app741831.MetadataFetchTask.ErrorListener;

/**
 * For error kinds -3 and -1 the text is stored for later display. Every error ends the fetch: $19
 * closes dialog 3 and says so.
 */
final class Audio260920$16 implements ErrorListener {
	
	final Audio260920 outer;
	final AudioItem item;
	
	Audio260920$16(Audio260920 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
	}
	
	@Override
	public final void onError(String error, int kind) {
		switch(kind) {
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_UNREACHABLE:
			outer.lastErrorHtml = error;
			break;
		default:
			break;
		}
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.runOnUiThread(new Audio260920$19(outer));
	}

}
