/*
 * Shows dialog 2 from only the item's title and description, with artist, album, year and
 * shoutcast set to empty strings.
 */
package com.braratra.bestbirdringtone;

final class TrackInfoFallbackTask implements Runnable {
	
	final Audio614566 audio;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio614566 audio, AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		audio.removeDialog(3);
		audio.prepareTrackInfo();
		// Called here before the fields are filled; TrackInfoLoadCallback calls it after
		// refreshTrackInfoViews.
		audio.updateTrackInfoDialog();
				
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshTrackInfoViews();
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
