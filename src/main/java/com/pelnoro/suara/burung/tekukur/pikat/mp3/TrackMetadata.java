/*
 * Immutable holder of a track's title, artist, album and year. It is built directly or from a
 * MediaMetadataRetriever whose data source is already set.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. A tag the file lacks is null.
 */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source.
     */
    TrackMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the source lacks, so any field may be null. The
        // year is kept as the tag's text.
        this(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
