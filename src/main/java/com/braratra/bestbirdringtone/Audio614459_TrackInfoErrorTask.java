/*
 * A Runnable that ends a failed track-info lookup on an Audio614459 screen with a long toast
 * saying the info could not be fetched.
 */
package com.braratra.bestbirdringtone;

import android.widget.Toast;

final class Audio614459_TrackInfoErrorTask implements Runnable {
  final Audio614459 activity;

  Audio614459_TrackInfoErrorTask(Audio614459 activity) {
    this.activity = activity; }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 closes first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
