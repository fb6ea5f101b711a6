/*
 * Loads the saved audio cache on the service's worker thread and reports the outcome by broadcast.
 * The file name is echoed in every broadcast, so receivers can match it to their request. A
 * missing file counts as a successful load of an empty map, and a stop of the service during the
 * read turns any result into CANCELLED.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads an AudioCacheMap from the file FILENAME in the app's files, then broadcasts LOADED with
 * the map in the AUDIO_CACHE extra, CANCELLED when the service was stopped while reading, or
 * ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        // A load still running is cancelled, so its map is not handed over
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();

        // Starts as LOADED and is replaced only by an error or by cancellation below.
        String action = "com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.LOADED";
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(fileName))))
        {
            // read merges the stored entries into this empty map; a stored object that is not a
            // HashMap fails with ClassCastException, which is caught below.
            cache.read(in);
        }
        catch (FileNotFoundException e)
        {
            // Nothing was saved under this name yet: the empty cache is loaded, and saved there
            // later
        }
        catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e)
        {
            action = "com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.ERROR";
        }
        if (cancelled)
        {
            action = "com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.CANCELLED";
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME", fileName);
        if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            broadcast.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
