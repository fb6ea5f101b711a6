/*
 * Opens a URL with MediaMetadataRetriever on a background thread and reads its tags into
 * TrackMetadata. It passes them to the listener's onTrackInfoLoaded on the main thread, and the
 * retriever is released on every path.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the file at a URL.
 */
final class UrlTrackInfoTask extends TrackInfoLoader<String, TrackMetadata> {
    private final TrackInfoListener listener;

    UrlTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one that takes a remote URL. A source that
            // cannot be opened throws a runtime exception.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be read has no tags; the dialog still opens with the item's own text.
            e.printStackTrace();
            return new TrackMetadata(null, null, null, null);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }
}
