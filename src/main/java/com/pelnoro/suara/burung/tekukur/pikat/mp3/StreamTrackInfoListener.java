/*
 * Routes a RemoteTrackInfoTask result for a stream item to Audio262058. A status goes to
 * showTrackInfo, and a failure that reached the server but got no status page records the URL.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

final class StreamTrackInfoListener implements RemoteTrackInfoTask.ResultListener
{
	final Audio262058 audio;
	final AudioItem item;

	StreamTrackInfoListener(Audio262058 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastStatus status)
	{
		audio.showTrackInfo(item, status);
	}

	@Override
	public final void onFailure(String url, int code)
	{
		// Only failure codes -3 and -1 store the stream URL in lastBadHtml. Any other code is
		// ignored.
		switch (code)
		{
		default:
			break;
		
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}
}
