package com.pelnoro.suara.burung.tekukur.pikat.mp3;

final class Audio262058$18 implements Runnable
{
	final Audio262058 audio;
	final AudioItem item;

	Audio262058$18(Audio262058 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog as a metadata load, but only the title and description are filled.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.updateTrackInfoDisplay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
