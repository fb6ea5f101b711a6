package com.pelnoro.suara.burung.tekukur.pikat.mp3;

final class Audio262058$17 implements TrackInfoListener
{
	final Audio262058 audio;
	final AudioItem item;

	Audio262058$17(Audio262058 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackmetadata)
	{
		// The dialog with id 3 is removed before the dialog with id 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackmetadata != null)
		{
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always blanked for this kind of item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoDisplay();
		audio.showDialog(2);
	}
}
