/*
 * Reads an asset's audio tags with MediaMetadataRetriever in doInBackground and hands the
 * resulting TrackMetadata to the listener in onPostExecute.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file, given as its AssetFileDescriptor, which is closed afterwards.
 */
final class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Start offset and length are passed because an asset descriptor can describe a slice
            // of a larger file rather than a whole file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be read has no tags; the dialog still opens with the item's own text.
            e.printStackTrace();
            // All-null metadata instead of null, so onPostExecute always hands the listener an
            // object.
            return new TrackMetadata(null, null, null, null);
        } finally {
            try {
                retriever.release();
                fd.close();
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
