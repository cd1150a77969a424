/*
 * Forwards a download task's callbacks for one AudioItem to the outer Audio260917: a loaded
 * ExpansionResult goes to access$3100 together with that item.
 */
package com.mivorio.dev540217.app741831;

final class Audio260917$16 implements DownloadTask.LoadListener {
	final Audio260917 outer;

	final AudioItem item;

	Audio260917$16(Audio260917 par1, AudioItem paramAudioItem) {
		this.outer = par1;
		this.item = paramAudioItem;

	}// end constructor

	@Override
	public final void onLoaded(ExpansionResult paramExpansionResult) {
		Audio260917.access$3100(this.outer, this.item, paramExpansionResult);
	}// end method

	@Override
	public final void onStatus(String paramString, int paramInt) {
		switch (paramInt) {
		default:
			break;
		// Only these two error codes store their message in statusMessage; any other code leaves
		// it unchanged.
		case MetadataFetchTask.ERROR_UNREACHABLE:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			this.outer.statusMessage = paramString;
			break;
		}
	}// end method
}
