package com.braratra.bestbirdringtone;

final class Audio614459$16 implements Downloader.DownloadCallback {
  final Audio614459 this$0;
  final AudioItem val$item;

  Audio614459$16(Audio614459 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onDownloadError(String html, int code) {
    // Only codes -3 and -1 keep the returned HTML on the activity. Every other error code is
    // ignored.
    if ((code == -3) || (code == -1))
    {
      this.this$0.lastBadHtml = html;
      return;
    }
  }

  @Override
  public final void onDownloaded(DownloadResult result) {
    this.this$0.showTrackInfo(val$item, result);
  }
}
