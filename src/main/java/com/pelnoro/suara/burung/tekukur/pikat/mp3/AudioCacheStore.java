/*
 * Contract through which the audio cache is used, implemented by AudioCacheMap. Parameters named
 * url and fileName both take the source URI that keys an entry, and getFileName and createPath
 * turn such a URI into a file name and into a free path in getCacheDirectory.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

/**
 * Cache entries keyed by source URI, and the directory their downloaded files go to.
 */
public interface AudioCacheStore
{
    CacheItem getItem(String url);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String fileName, int progress);

    void setProgressStatus(String fileName, int progress, CacheItem.CacheStatus status);

    void setStatus(String fileName, CacheItem.CacheStatus status);

    void setPath(String fileName, String path);

    void setCompleted(String url, boolean completed);

    boolean contains(String fileName);

    boolean isCached(String fileName);

    CacheItem.CacheStatus getStatus(String fileName);

    String getPath(String fileName);

    String getFileName(String filePath);

    String createPath(String fileName);
}
