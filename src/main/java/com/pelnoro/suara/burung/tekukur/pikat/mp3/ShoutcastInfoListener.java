/*
 * Collapses the two callbacks into one: implementers supply onShoutcastInfo and receive either the
 * parsed status or the shared empty one. The failure's URL and code are dropped.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

/**
 * RemoteTrackInfoTask's result as one call: a failure arrives as ShoutcastStatus.none().
 */
interface ShoutcastInfoListener extends RemoteTrackInfoTask.ResultListener {

    void onShoutcastInfo(ShoutcastStatus status);

    @Override
    default void onTrackInfo(ShoutcastStatus status) {
        onShoutcastInfo(status);
    }

    @Override
    default void onFailure(String url, int code) {
        onShoutcastInfo(ShoutcastStatus.none());
    }
}
