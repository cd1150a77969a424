/*
 * Listener that, on a successful expansion, passes the owner, item and result to
 * Audio260913.showTrackInfo. For the two handled error types it keeps the returned HTML on
 * owner.lastBadHtml, and ignores any other type.
 */
package com.mivorio.dev540217.app741831;

final class AudioTrackMetadataListener implements DownloadTask.LoadListener {
	final Audio260913 owner;
	final AudioItem item;

	// constructor
	AudioTrackMetadataListener(Audio260913 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onExpanded(ExpansionResult result) {
		Audio260913.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String html, int errorType) {
		switch (errorType) {
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: {
				owner.lastBadHtml = html;
				break;
			}
			case MetadataFetchTask.ERROR_UNREACHABLE: {
				owner.lastBadHtml = html;
				break;
			}
		}
	}

}
