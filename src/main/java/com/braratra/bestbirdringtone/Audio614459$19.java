package com.braratra.bestbirdringtone;

import android.widget.Toast;

final class Audio614459$19 implements Runnable {
  final Audio614459 this$0;

  Audio614459$19(Audio614459 activity) {
    this.this$0 = activity; }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Dialog 3 closes first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
