/*
 * Runnable that closes the Audio262058 progress dialog and shows a long toast saying the track
 * info could not be loaded.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable
{
	final Audio262058 audio;

	TrackInfoFailureToast(Audio262058 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio262058.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
