package com.mivorio.dev540217.app741831;

/**
 * On a successful load shows the track information; on error codes
 * -3 and -1 remembers the error message.
 */
final class TrackLoadListener implements DownloadTask.LoadListener {
	private final Audio260918 m_this;
	private final AudioItem m_item;

	TrackLoadListener(Audio260918 activity, AudioItem item) {
		m_this = activity;
		m_item = item;
	}

	// Show the track information.
	@Override
	public final void onLoaded(TrackInfo2 result) {
		m_this.showTrackInfo(m_item, result);		
	}
	
	// Remembers the message of some load errors.
	@Override
	public final void onError(String msg, int errorCode) {
		// Only codes -3 and -1 overwrite lastBadHtml. Any other code is ignored and leaves the
		// earlier message in place.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_UNREACHABLE:
			m_this.lastBadHtml = msg;
			break;
		default:
			break;
		}
	}

}
