package com.pelnoro.suara.burung.tekukur.pikat.mp3;

final class Audio262058$16 implements RemoteTrackInfoTask.ResultListener
{
	final Audio262058 audio;
	final AudioItem item;

	Audio262058$16(Audio262058 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(ShoutcastStatus shoutcaststatus)
	{
		audio.showTrackInfo(item, shoutcaststatus);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		// Only failure codes -3 and -1 store the returned text in lastBadHtml. Any other code is
		// ignored.
		switch (i)
		{
		default:
			break;
		
		case -3:
		case -1:
			audio.lastBadHtml = s;
			break;
		}
	}
}
