/*
 * Fills the Audio262058 track info fields when tags arrive and opens the track info dialog. The
 * title and description always come from the playlist item; the artist, album and year come from
 * the tags.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

final class TrackMetadataListener implements TrackInfoListener
{
	final Audio262058 audio;
	final AudioItem item;

	TrackMetadataListener(Audio262058 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata metadata)
	{
		// The progress dialog is removed before the track info dialog is shown.
		audio.removeDialog(Audio262058.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (metadata != null)
		{
			// Single tags may be null here, unlike the empty strings used when the whole result is
			// null.
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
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
		audio.showDialog(Audio262058.DIALOG_TRACK_INFO);
	}
}
