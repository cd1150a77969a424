/*
 * Listens to a URL expansion for one item. When the expansion completes, it passes the item and
 * the result to showTrackInfo. A response with either of two MetadataFetchTask error codes stores
 * the page HTML in lastBad7Html, and other codes are ignored.
 */
package com.mivorio.dev540217.app741831;

final class TrackLoadListener implements UrlExpander.Listener {
	final Audio260921 audio;
	final AudioItem item;
	TrackLoadListener(Audio260921 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
    @Override
	public final void onExpansionComplete(ExpansionResult result) {
		audio.showTrackInfo(item, result);
	}
	
    @Override
	public final void onResponse(String currHtml, int responseCode) {
		switch(responseCode) {
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_UNREACHABLE: 
			audio.lastBad7Html = currHtml;
			break;
		}
	}
}
