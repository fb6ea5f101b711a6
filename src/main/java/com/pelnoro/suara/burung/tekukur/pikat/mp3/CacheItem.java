/*
 * Holds one cache record as a serializable value whose public fields callers read and change
 * directly; a fresh item, from empty or the constructor, has status NONE, an empty path, zero
 * progress and completed false.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import java.io.Serializable;

/**
 * One entry of the audio cache, kept under its source URI: the cached file's path, whether its
 * download has completed, and the item's download or playback status.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean completed;
    public CacheStatus state = CacheStatus.NONE;
    public String path = "";
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
