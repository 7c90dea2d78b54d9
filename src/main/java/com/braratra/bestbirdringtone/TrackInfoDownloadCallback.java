/*
 * Forwards a finished track-info download, with its AudioItem, to the Audio614566 instance. On
 * error codes -3 or -1 it keeps the returned text in lastBadHtml and ignores other errors.
 */
package com.braratra.bestbirdringtone;

final class TrackInfoDownloadCallback implements Downloader.DownloadCallback {
	
	final Audio614566 audio;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio614566 audio, AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult res) {
		
		audio.onTrackInfoLoaded(item, res);
	}

	@Override
	public final void onDownloadError(String data, int errCode) {
		
		// Only error codes -3 and -1 keep the returned text
				
		if(errCode != -3 && errCode != -1)
			return;
		
		audio.lastBadHtml = data;
	}
}
