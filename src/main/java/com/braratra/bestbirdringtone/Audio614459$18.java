package com.braratra.bestbirdringtone;

final class Audio614459$18 implements Runnable {
  final Audio614459 this$0;
  final AudioItem val$item;

  Audio614459$18(Audio614459 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run() {
    // This fallback shows dialog 2 with only the item's title and description. The other fields
    // are blanked so no earlier track's values remain.
    this.this$0.removeDialog(3);
    this.this$0.prepareTrackInfo();
    this.this$0.updateTrackInfoDialog();
    this.this$0.trackInfoTitle = val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = val$item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
