/*
 * Fills the Audio614566 track-info fields from the item and the received TrackInfo, then refreshes
 * the views and shows dialog 2.
 */
package com.braratra.bestbirdringtone;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	
	final Audio614566 audio;
	final AudioItem item;

	TrackInfoLoadCallback(Audio614566 audio, AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		audio.removeDialog(3);
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;
		
		// A null info blanks artist, album and year; the shoutcast field is empty in both cases.
		if(info != null) {
		
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoDialog();
		audio.showDialog(2);
	}
}
