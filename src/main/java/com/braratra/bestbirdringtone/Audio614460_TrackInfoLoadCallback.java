/*
 * Receives gathered track details for one AudioItem and shows them on an Audio614460 screen. It
 * closes dialog 3, fills the inherited Audio614459 trackInfo fields, refreshes the views and opens
 * dialog 2.
 */
package com.braratra.bestbirdringtone;

final class Audio614460_TrackInfoLoadCallback implements TrackInfoCallback {
  final Audio614460 activity;
  final AudioItem item;

  Audio614460_TrackInfoLoadCallback(Audio614460 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 shows the gathered track info.
    activity.removeDialog(3);
    activity.prepareTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null trackInfo gives empty artist, album and year. Title and description always come from
    // the item.
    if (trackInfo != null) {
      // The values are copied as given, so a null artist, album or year in trackInfo reaches the
      // screen as null rather than "".
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    // Shoutcast is blanked on every call; this path never fills it.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoDialog();
    activity.showDialog(2);
  }
}
