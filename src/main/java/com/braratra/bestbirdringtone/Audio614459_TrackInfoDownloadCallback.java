/*
 * Routes the outcome of one track-info download back to its Audio614459 screen. A success reaches
 * showTrackInfo; an error never opens or closes a dialog.
 */
package com.braratra.bestbirdringtone;

final class Audio614459_TrackInfoDownloadCallback implements Downloader.DownloadCallback {
  final Audio614459 activity;
  final AudioItem item;

  Audio614459_TrackInfoDownloadCallback(Audio614459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadError(String html, int code) {
    // Only codes -3 and -1 keep the returned HTML on the activity. Every other error code is
    // ignored.
    if ((code == -3) || (code == -1))
    {
      activity.lastBadHtml = html;
      return;
    }
  }

  @Override
  public final void onDownloaded(DownloadResult result) {
    // The item given at construction travels with the result, so showTrackInfo pairs the data with
    // the track it was requested for.
    activity.showTrackInfo(item, result);
  }
}
