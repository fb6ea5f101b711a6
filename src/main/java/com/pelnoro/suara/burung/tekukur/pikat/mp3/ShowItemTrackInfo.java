/*
 * Runnable that closes the progress dialog of an Audio262058 and opens its track info dialog. The
 * dialog is filled from the playlist item's own title and description, with the artist, album,
 * year and shoutcast fields set to empty strings.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

final class ShowItemTrackInfo implements Runnable
{
	final Audio262058 audio;
	final AudioItem item;

	ShowItemTrackInfo(Audio262058 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog as a metadata load, but only the title and description are filled.
		audio.removeDialog(Audio262058.DIALOG_GETTING_TRACK_INFO);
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
		audio.showDialog(Audio262058.DIALOG_TRACK_INFO);
	}
}
