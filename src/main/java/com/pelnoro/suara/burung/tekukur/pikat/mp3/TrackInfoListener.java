/*
 * An implementer must override at least one of the two methods. If it overrides neither, each
 * default calls the other until the stack overflows.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

/**
 * Receives the tags read by AssetTrackInfoTask or UrlTrackInfoTask, on the main thread. The two
 * forms call each other, so a listener implements either one and gets the result.
 */
interface TrackInfoListener {

    default void onTrackInfo(String title, String artist, String album, String year) {
        onTrackInfoLoaded(new TrackMetadata(title, artist, album, year));
    }

    default void onTrackInfoLoaded(TrackMetadata metadata) {
        onTrackInfo(metadata.title, metadata.artist, metadata.album, metadata.year);
    }
}
