/*
 * A Runnable that opens track-info dialog 2 for one AudioItem using only the item's own data. The
 * fields it writes are inherited from Audio614459, which Audio614460 extends.
 */
package com.braratra.bestbirdringtone;

final class Audio614460_TrackInfoFallbackTask implements Runnable {
  final Audio614460 activity;
  final AudioItem item;

  Audio614460_TrackInfoFallbackTask(Audio614460 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // This fallback shows dialog 2 with only the item's title and description. The other fields
    // are blanked so no earlier track's values remain.
    activity.removeDialog(3);
    activity.prepareTrackInfo();
    activity.updateTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    // The flag is set before showDialog(2), so it already reads true while the dialog is being
    // shown.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
