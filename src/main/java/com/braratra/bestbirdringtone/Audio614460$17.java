package com.braratra.bestbirdringtone;

final class Audio614460$17 implements TrackInfoCallback {
  final Audio614460 this$0;
  final AudioItem val$item;

  Audio614460$17(Audio614460 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 shows the gathered track info.
    this.this$0.removeDialog(3);
    Audio614460.access$5300(this.this$0);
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

    Audio614460.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio614460.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
