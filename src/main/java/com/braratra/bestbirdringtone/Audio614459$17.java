package com.braratra.bestbirdringtone;

final class Audio614459$17 implements TrackInfoCallback {
  final Audio614459 this$0;
  final AudioItem val$item;

  Audio614459$17(Audio614459 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 shows the gathered track info.
    this.this$0.removeDialog(3);
    this.this$0.prepareTrackInfo();
    this.this$0.trackInfoTitle = val$item.title;
    // A null trackInfo gives empty artist, album and year. Title and description always come from
    // the item.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = val$item.description;

    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
