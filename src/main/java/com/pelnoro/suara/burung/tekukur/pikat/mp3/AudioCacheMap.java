/*
 * Keeps one mutable CacheItem per source URI in a HashMap. The set methods create an entry on
 * first use through item(), while the getters fall back to an empty item without storing it, so
 * only writes grow the map. Only status changes that differ from the stored state reach the
 * listener. The map moves as a Parcelable and is saved and loaded by Java serialization of the
 * same HashMap; the listener is part of neither form.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The audio cache: CacheItems keyed by source URI, with the downloaded files in the audio_cache
 * directory of the app's files. Status changes are reported to the listener. The methods are
 * synchronized because the activity's CacheSyncTask works on the map in the background.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();

    private StatusListener listener;

    /**
     * The entry for the URI, added when there is none yet.
     */
    private CacheItem item(String url)
    {
        // Only synchronized methods call this, so the lock is always held here.
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // A missing entry yields a fresh empty item that is not stored, so changes made to it are
        // lost.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The audio_cache directory of the app's files. The map is made without a Context, so
     * AudioCacheService sets it when created; empty until then.
     */
    static String directory = "";

    @Override
    public String getCacheDirectory()
    {
        return directory;
    }

    @Override
    public synchronized void setListener(StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fileName, int progress)
    {
        item(fileName).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String fileName, int progress, CacheItem.CacheStatus status)
    {
        // The lock is reentrant, so the nested synchronized calls run as one step; progress is
        // stored before the status change is reported.
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    @Override
    public synchronized void setStatus(String fileName, CacheItem.CacheStatus status)
    {
        CacheItem item = item(fileName);
        // The listener hears only real changes; setting the same status twice notifies once.
        if (item.state != status)
        {
            item.state = status;
            if (listener != null)
            {
                // Runs while the map's lock is held, so the listener is called inside it.
                listener.onStatusChanged(fileName, status);
            }
        }
    }

    @Override
    public synchronized void setPath(String fileName, String path)
    {
        item(fileName).path = path;
    }

    @Override
    public synchronized void setCompleted(String url, boolean completed)
    {
        item(url).completed = completed;
    }

    @Override
    public synchronized boolean contains(String fileName)
    {
        // True once any setter has touched the URI, even if its download never finished.
        return items.containsKey(fileName);
    }

    @Override
    public synchronized boolean isCached(String fileName)
    {
        // Reads the completed flag; an unknown URI is not cached.
        return getItem(fileName).completed;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String fileName)
    {
        return getItem(fileName).state;
    }

    @Override
    public synchronized String getPath(String fileName)
    {
        return getItem(fileName).path;
    }

    /**
     * The last segment of a path or URI, or empty when it has none.
     */
    @Override
    public String getFileName(String filePath)
    {
        // Example: "music/song.mp3" gives "song.mp3", while null or a string with no path segment
        // gives "".
        String name = (filePath != null) ? Uri.parse(filePath).getLastPathSegment() : null;
        return (name != null) ? name : "";
    }

    /**
     * A path in the cache directory named after the URI's file. A taken name gets a number in
     * front, so a new download never writes over an existing file.
     */
    @Override
    public String createPath(String fileName)
    {
        String directory = getCacheDirectory();
        String name = getFileName(fileName);
        File file = new File(directory, name);
        // Example: with song.mp3 and 1_song.mp3 already present, the loop tries 1_song.mp3 and
        // then stops at 2_song.mp3.
        for (int i = 1; file.exists(); ++i)
        {
            file = new File(directory, i + "_" + name);
        }
        return file.getPath();
    }

    synchronized void write(ObjectOutputStream out) throws IOException
    {
        // Writes the whole HashMap, so every CacheItem in it must be serializable for this to
        // succeed.
        out.writeObject(items);
    }

    @SuppressWarnings("unchecked")
    synchronized void read(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Merges into the current entries, replacing those with the same URI; a stored object of
        // another type throws ClassCastException.
        items.putAll((HashMap<String, CacheItem>) in.readObject());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implement Parcelable
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source)
        {
            AudioCacheMap map = new AudioCacheMap();
            // The copy has no listener; its entries are only those deserialized from the parcel.
            map.items.putAll((HashMap<String, CacheItem>) source.readSerializable());
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
