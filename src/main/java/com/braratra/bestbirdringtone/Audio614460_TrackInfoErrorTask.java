/*
 * A Runnable that ends a failed track-info lookup on an Audio614460 screen with a long toast;
 * removeDialog(3) is the platform call inherited through Audio614459.
 */
package com.braratra.bestbirdringtone;

import android.widget.Toast;

final class Audio614460_TrackInfoErrorTask implements Runnable {
  final Audio614460 activity;

  Audio614460_TrackInfoErrorTask(Audio614460 activity) {
    this.activity = activity; }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 closes first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
