package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.widget.Toast;

final class Audio262058$19 implements Runnable
{
	final Audio262058 audio;

	Audio262058$19(Audio262058 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Removes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, com.pelnoro.suara.burung.tekukur.pikat.mp3.R.string.unable_to_get_track_info, 1).show();
	}
}
