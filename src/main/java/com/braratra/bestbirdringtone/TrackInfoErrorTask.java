/*
 * Removes dialog 3 from the Audio614566 instance and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.braratra.bestbirdringtone;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio614566 audio;
	
	TrackInfoErrorTask(Audio614566 audio) {
		
		this.audio = audio;
	}

	@Override
	public final void run() {
		
		audio.removeDialog(3);
		
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
