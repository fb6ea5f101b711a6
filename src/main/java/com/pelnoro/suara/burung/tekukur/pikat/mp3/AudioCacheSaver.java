/*
 * Saves an audio cache map on the service's worker thread and announces the outcome by a broadcast
 * carrying the file name. The map is taken from the intent's AUDIO_CACHE extra and written with
 * AudioCacheMap.write.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra as the file FILENAME in the app's files, then
 * broadcasts SAVED, CANCELLED when the service was stopped before writing, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy()
    {
        // A save that has not started yet is cancelled
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUDIO_CACHE");

        String action = "com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheSaver.broadcast.SAVED";
        // Cancellation is checked only before writing; a write already under way runs to the end
        // and still reports SAVED.
        if (cancelled)
        {
            action = "com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheSaver.broadcast.CANCELLED";
        }
        else
        {
            // MODE_PRIVATE replaces any earlier file with this name
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE))))
            {
                // write holds the map's lock while it serializes the entries.
                cache.write(out);
            }
            catch (IOException | IllegalArgumentException e)
            {
                // A failed write reports ERROR; the broadcast carries no detail but the file name.
                action = "com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
