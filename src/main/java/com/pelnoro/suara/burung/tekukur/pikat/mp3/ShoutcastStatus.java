/*
 * Immutable value holding the seven fields of a /7.html status line, in the same order. The shared
 * empty instance lets a failed lookup travel where a status is expected, without null.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

/**
 * The status of a SHOUTcast v1 server as its /7.html page gives it. none() stands for no status.
 */
final class ShoutcastStatus {
    /**
     * Built once. none() always returns this instance, so an identity check tells it apart from a
     * parsed status that also reads all zeros.
     */
    private static final ShoutcastStatus NONE = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * The stream status: 1 while a source is connected, else 0.
     */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    /**
     * The arguments come in the page's order.
     */
    ShoutcastStatus(int currentListeners, int online, int peakListeners, int maxListeners,
                    int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    static ShoutcastStatus none() {
        return NONE;
    }

    /**
     * The song title; empty when the server gives none.
     */
    String getTitle() {
        return title;
    }
}
