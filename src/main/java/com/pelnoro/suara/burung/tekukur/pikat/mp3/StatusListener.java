/*
 * Callback that receives a cached file's name together with its new CacheItem status.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

public interface StatusListener
{
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
