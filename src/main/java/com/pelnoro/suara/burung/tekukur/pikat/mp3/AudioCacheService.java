/*
 * Fronts an in-memory audio cache store as an Android service, passing each AudioCacheStore call
 * on to the `cache` field and falling back to empty results once that field is null. Downloads,
 * store saves and store loads are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services by intent. Their result broadcasts come back through three receivers
 * registered in onCreate, which update the store and re-broadcast AudioCache-level actions. Saves
 * and loads are tracked by name so repeats are dropped, and a load of a name that is being saved
 * waits in pendingFileName until the saver reports. onDestroy unregisters the receivers, saves the
 * store under the last loaded name and then drops the store.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Set by saveCache and cleared when the saver receiver matches a SAVED, CANCELLED or ERROR
     * broadcast for savingFileName, or in onCreate and onDestroy; savingFileName is what duplicate
     * checks and broadcast matching compare against.
     */
    private boolean saving;
    private String  savingFileName;
    /**
     * Set by loadCache and cleared by the loader receiver once a LOADED, CANCELLED or ERROR
     * broadcast names loadingFileName; a broadcast for any other name is ignored.
     */
    private boolean loading;
    private String  loadingFileName;

    /**
     * Name of the last store file whose LOADED broadcast matched; onDestroy saves back to it, and
     * while it is empty that save is skipped by saveCache's empty-name guard.
     */
    String loadedFileName = "";
    /**
     * Holds at most one deferred load; a second load deferred behind a save replaces the first,
     * and the saver receiver replays whatever name is here once the save ends.
     */
    String pendingFileName = "";

    /**
     * Replaced in onCreate when it is null or the shared DEFAULT map, swapped for the parcelled
     * map on LOADED, and set to null in onDestroy, after which every delegating method below
     * returns its fallback.
     */
    AudioCacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String url)
    {
        // Once onDestroy has dropped the store, lookups get CacheItem.empty() instead of failing.
        return (cache != null) ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory()
    {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    /**
     * Kept on the service rather than on the store, so it survives a load replacing the store;
     * both store listeners forward to it after broadcasting.
     */
    private StatusListener listener;
    @Override
    public final void setListener(StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fileName, int progress)
    {
        // Like the other setters here, a call made after onDestroy has nulled the store is
        // silently ignored.
        if (cache != null)
        {
            cache.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setProgressStatus(String fileName, int progress, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setProgressStatus(fileName, progress, status);
        }
    }

    @Override
    public final void setStatus(String fileName, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setPath(String fileName, String path)
    {
        if (cache != null)
        {
            cache.setPath(fileName, path);
        }
    }

    @Override
    public final void setCompleted(String url, boolean completed)
    {
        if (cache != null)
        {
            cache.setCompleted(url, completed);
        }
    }

    /**
     * Download the file and store it to cache
     */
    public final boolean download(String fromUri, boolean overwrite, boolean play)
    {
        // Result is true when the file is already on disk or a FileDownloader request was started;
        // it stays false for a null or empty URI, a missing store, or an offline device.
        boolean result = false;
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            boolean download = true;
            // With overwrite off and the store reporting the URI cached, the disk is still
            // checked, so a record whose file has vanished falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri))
            {
                // Already in cache
                String cachePath = cache.getPath(fromUri);
                File file = new File(cachePath);
                if (file.exists())
                {
                    // File already downloaded
                    download = false;

                    result = true;

                    // The item is marked READY and ALREADY_IN_CACHE carries the source URI, stored
                    // path and autoplay flag, so a receiver can act on the existing file at once.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TO_PATH", cachePath);
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUTOPLAY", play);
                    sendBroadcast(intent);
                }
            }
            if (download)
            {
                // When offline nothing is queued and the item's status is left unchanged; the
                // caller only sees false.
                if (NetworkUtils.isOnline())
                {
                    // QUEUED is set before the downloader starts; FileDownloaderReceiver later
                    // moves the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as broadcasts
                    // arrive.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // Create cache directory
                    File file = new File(cache.getCacheDirectory());
                    file.mkdirs();

                    // A new path is created and stored on each download, even when one was
                    // recorded before, and the intent then reads it back from the store.
                    String path = cache.createPath(fromUri);
                    cache.setPath(fromUri, path);

                    // Start the FileDownloader
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUTOPLAY", play);
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.OVERWRITE", false);
                    ArrayList<String> mimetypes = new ArrayList<>();
                    mimetypes.add("text/html");
                    intent.putStringArrayListExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

                    // startService returns without waiting, so true here means the request was
                    // handed off, not that the file arrived; the outcome comes back through
                    // FileDownloaderReceiver.
                    startService(intent);

                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Sends ERROR with an empty FILE extra; used when a save or load fails and when a download
     * error arrives without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILE", "");
        sendBroadcast(intent); // error message
    }

    /**
     * The status travels as its enum name(), so receivers can turn it back with
     * CacheItem.CacheStatus.valueOf; called from the listener attached to each store.
     */
    final void broadcastStatusChange(String fileName, CacheItem.CacheStatus status)
    {
        // broadcast status change
        Intent intent = new Intent();
        intent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.STATUS", status.name());
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implement AudioCacheStore
    @Override
    public final boolean contains(String fileName) { return (cache != null) && cache.contains(fileName); }

    @Override
    public final boolean isCached(String fileName) { return (cache != null) &&cache.isCached(fileName); }

    /**
     * These lookups fall back to NONE or an empty string once the store has been dropped.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String fileName) { return (cache != null) ? cache.getStatus(fileName) : CacheItem.CacheStatus.NONE; }
    @Override
    public final String getPath(String fileName) { return (cache != null) ? cache.getPath(fileName) : ""; }
    @Override
    public final String getFileName(String filePath) { return (cache != null) ? cache.getFileName(filePath) : ""; }
    @Override
    public final String createPath(String fileName) { return (cache != null) ? cache.createPath(fileName) : ""; }

    /**
     * saveCache
     * @param fileName  Name of the file to create
     */
    final void saveCache(String fileName)
    {
        // Null or empty names are ignored, which is what makes onDestroy's save a no-op while
        // loadedFileName is still empty.
        if ((fileName != null) && (fileName.length() > 0) && (cache != null))
        {
            // Only a save of the same name already in flight is skipped; saving "b" while "a" runs
            // replaces savingFileName with "b", so the later SAVED broadcast for "a" no longer
            // matches and is dropped by the saver receiver.
            if (!fileName.equals(savingFileName)) // not already saving
            {
                // Start the AudioCacheSaver
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The store itself is put into the intent, which requires it to be an
                // AudioCacheMap; the cast throws otherwise.
                intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME", fileName);

                // The flags are set before startService so that a loadCache of the same name
                // arriving during the save is deferred rather than started.
                saving = true;
                savingFileName = fileName;

                startService(intent);
            }
        }
    }

    /**
     * loadCache
     * @param fileName Name of the file to open
     */
    final void loadCache(String fileName)
    {
        // Ignored for a null or empty name, a missing store, or a name already loading. While a
        // save of the same name runs, the load waits as pendingFileName.
        if ((fileName != null) && (fileName.length() > 0) && (cache != null))
        {
            // Example: with "x.dat" being saved, loadCache("x.dat") only records it here; when the
            // saver reports on "x.dat", its receiver clears the saving state and calls
            // loadCache("x.dat") again, which then starts the loader.
            if (saving && fileName.equals(savingFileName))
            {
                pendingFileName = fileName;
            }
            else if (!fileName.equals(loadingFileName)) // not already loading
            {
                // Start the AudioCacheLoader
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME", fileName);

                loading = true;
                loadingFileName = fileName;

                startService(intent);

                // Clears a deferred entry for this name once it has actually been started, whether
                // the call came from a client or from the saver receiver's replay.
                if (fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Removes the downloaded copy of a cached file.
     * @return true if the file is cached and the request was accepted
     */
    public final boolean deleteCachedFile(final String fileName)
    {
        // True as soon as the store reports the name cached, even if the path is empty, the file
        // is already gone or the later delete fails; false for a missing store, a null or empty
        // name, an uncached name, or when NetworkUtils.isOnline() is false.
        boolean result = false;

        if ((cache != null) && (fileName != null) && (fileName.length() > 0) && NetworkUtils.isOnline())
        {
            if (cache.isCached(fileName))
            {
                result = true;

                // An empty or null path leaves the record untouched while the method still returns
                // true.
                final String path = cache.getPath(fileName);
                if ((path != null) && (path.length() > 0))
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // The result arrives in the callback rather than in this method, so
                        // success or failure is reported only by the DELETED or ERROR broadcast.
                        DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
                        {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success)
                                {
                                    // Update cache, through the service's own setters, which skip
                                    // a store that onDestroy has dropped
                                    setCompleted(fileName, false);
                                    // Completed is cleared and status set to READY, so the item
                                    // stays in the store as known but not downloaded.
                                    setStatus(fileName, CacheItem.CacheStatus.READY);

                                    // broadcast the deleted file
                                    Intent intent = new Intent();
                                    intent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", fileName);
                                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TO_PATH", path);
                                    sendBroadcast(intent); // deleted file broadcast
                                }
                                else
                                {
                                    // The error text is the unable_to_delete_file string resource
                                    // formatted with the file's path.
                                    String error = getString(R.string.unable_to_delete_file, path);
                                    Intent intent = new Intent();
                                    intent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.ERROR_MESSAGE", error);
                                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILE", fileName);
                                    sendBroadcast(intent); // error broadcast
                                }
                            }
                        });
                        deleteFileTask.execute(path);
                    }
                    else
                    {
                        // File doesn't exist. Just update the cache
                        cache.setCompleted(fileName, false);
                        cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shared by the saver and loader receivers, so a listener tells the two apart only by the
     * FILENAME extra.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME", fileName);
        sendBroadcast(intent); // cancelled broadcast
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Service Overrides
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder built around this service, through which a bound
        // client can reach methods such as download and deleteCachedFile directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // The store and the network check are made without a Context, so they get it here.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        NetworkUtils.context = getApplicationContext();

        // A null or shared DEFAULT store is swapped for a new map before the listener is attached,
        // so this service's listener is set on a store of its own.
        if ((cache == null) || (cache == AudioCacheMap.DEFAULT))
        {
            cache = new AudioCacheMap();
        }
        // Every store status change becomes a STATUS_CHANGE broadcast and is then passed to the
        // external listener; the loader receiver attaches the same wrapper to each loaded store.
        cache.setListener(new StatusListener()
        {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.CacheStatus status)
            {
                broadcastStatusChange(fileName, status);
                if (listener != null)
                {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        // Each receiver is registered only while its field is null; onDestroy nulls the fields
        // after unregistering, so a later onCreate registers them again.
        if (downloaderReceiver == null)
        {
            // Initialize an action filter
            IntentFilter downloaderReceiverIntentFilter = new IntentFilter("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverIntentFilter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverIntentFilter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverIntentFilter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.ERROR");
            downloaderReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, downloaderReceiverIntentFilter);
            }
        }

        if (saverReceiver == null)
        {
            // Initialize an action filter
            IntentFilter saverReceiverIntentFilter = new IntentFilter("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheSaver.broadcast.SAVED");
            saverReceiverIntentFilter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverIntentFilter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheSaver.broadcast.ERROR");
            saverReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, saverReceiverIntentFilter);
                // A newly registered saver receiver starts with no save in flight, so any earlier
                // saving state is discarded.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Initialize an action filter
            IntentFilter loaderReceiverIntentFilter = new IntentFilter("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverIntentFilter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverIntentFilter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderReceiverIntentFilter);

                // Same reset for loading as for saving above.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, which keeps broadcasts
     * from other apps from reaching it; older versions use the plain two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START does nothing beyond getting the service created, which runs onCreate and registers
        // the receivers.
        if (action.equals("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
            // A missing or empty FILENAME falls back to the same fixed name used by LOAD_CACHE, so
            // a save and a later load without extras refer to the same file.
            if ((fileName == null) || (fileName.length() == 0))
            {
                fileName = "com.pelnoro.suara.burung.tekukur.pikat.mp3_cache.dat";
            }
            saveCache(fileName);
        }
        else if (action.equals("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0))
            {
                fileName = "com.pelnoro.suara.burung.tekukur.pikat.mp3_cache.dat";
            }
            loadCache(fileName);
        }
        else if (action.equals("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.action.SET_ITEM"))
        {
            // Not implemented
        }
        else if (action.equals("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.action.DOWNLOAD"))
        {
            // Pull the extras from the intent
            String fromUri = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI");
            // Both flags default to false when the extras are absent; download itself rejects a
            // null or empty FROM_URI.
            boolean overwrite = intent.getBooleanExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUTOPLAY", false);

            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.action.DELETE"))
        {
            // DELETE reads its name from FROM_URI because store entries are keyed by source URI,
            // the same key download uses.
            String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI");
            deleteCachedFile(fileName);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Each receiver is unregistered and its field nulled, and the save and load state reset,
        // before the final save.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // savingFileName was cleared just above, so this save is not skipped even if a save of the
        // same name was still in flight; it must run before cache is nulled, since saveCache puts
        // the store into its intent.
        saveCache(loadedFileName); // Ensure cache is saved before quitting!

        if (cache != null)
        {
            // Detaching the listener stops the store from calling back into this service; nulling
            // cache then sends every delegating method to its fallback.
            cache.setListener(null);
        }
        cache = null;
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Maps FileDownloader broadcasts onto item statuses in the store and AudioCache broadcasts for
     * clients; a URI the current store does not contain, such as one dropped when a load replaced
     * the store, is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * onReceive method overridden from BroadcastReceiver
         * Handle DOWNLOADING, DOWNLOADED, CANCELLED and ERROR actions
         * @param context   Parent context
         * @param intent    Intent to process
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // pull extras from intent to get info on downloading file
                String fromUri = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (cache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TO_PATH");

                        // Update the cache
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // Send a status change message to any listeners
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TO_PATH", toPath);
                        sendBroadcast(statusIntent); // File Downloading broadcast
                    }
                }
            }

            // Check if this is a status update for a file download
            if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // pull extras from intent to get info on downloaded file
                String fromUri = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (cache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TO_PATH");

                        // Update the cache
                        cache.setCompleted(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // Send a message to any listeners
                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.DOWNLOADED");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TO_PATH", toPath);
                        // The downloader's AUTOPLAY extra, false when absent, is passed on so
                        // clients can decide whether to play the new file.
                        boolean autoplay = intent.getBooleanExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUTOPLAY", false);
                        downloadIntent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadIntent); // Download broadcast
                    }
                }
            }
            else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // pull extras from intent to get info on downloaded file
                String fromUri = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (cache.contains(fromUri))
                    {
                        // Update the Cache
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            }
            else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Download Error.
                // pull extras from intent to get info on downloaded file
                String fromUri = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (cache.contains(fromUri))
                    {
                        // Update the cache
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // A non-empty message is re-broadcast as ERROR with the text in the FILE
                        // extra; a missing or empty one falls back to broadcastError.
                        String error = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0))
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILE", error);
                            sendBroadcast(errorIntent); // error message
                        }
                        else
                        {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each outcome is acted on only when its FILENAME matches savingFileName; each one broadcasts,
     * clears the saving state and then replays a deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Extract the filename
                String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
                // A broadcast for a superseded save, whose name no longer matches savingFileName,
                // is dropped without clearing the current save.
                if ((fileName != null) && fileName.equals(savingFileName))
                {
                    // broadcast notification
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent); // saved broadcast

                    // The saving state is cleared before the deferred load runs, because loadCache
                    // defers any load whose name equals savingFileName while saving is true, and
                    // would otherwise just defer it again.
                    saving = false;
                    savingFileName = "";

                    // Start pending loading operation
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadCache(pendingFileName);
                        // Cleared here as well, since loadCache leaves the entry in place when it
                        // skips a name that is already loading.
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Extract the filename
                String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);

                    // A cancelled save ends the same way as a finished one, including replaying
                    // the deferred load.
                    saving = false;
                    savingFileName = "";

                    // Start pending loading operation
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName))
                {
                    broadcastError();

                    // A failed save also releases a deferred load, so the load reads whatever the
                    // file held before.
                    saving = false;
                    savingFileName = "";

                    // Start pending loading operation
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles results from AudioCacheLoader; only broadcasts whose FILENAME matches
     * loadingFileName are acted on, and each clears the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // Extract the filename
                String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName))
                {
                    // Recorded so that onDestroy saves the store back to the file it came from.
                    loadedFileName = fileName;

                    // The whole store is replaced by the map carried in the broadcast rather than
                    // merged, so items held before the load are no longer seen by the delegating
                    // methods.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUDIO_CACHE");

                    if (fileName.equals(pendingFileName))
                    {
                        pendingFileName = "";
                    }

                    // The loaded map is given the same broadcasting listener that onCreate set on
                    // the previous store, so status changes keep reaching clients after the swap.
                    cache.setListener(new StatusListener()
                    {
                        @Override
                        public final void onStatusChanged(String fileName, CacheItem.CacheStatus status)
                        {
                            broadcastStatusChange(fileName, status);
                            if (listener != null)
                            {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    // broadcast notification
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent); // loaded broadcast

                    // The loading state is cleared last, after the new store and its LOADED
                    // broadcast are in place.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Extract the filename
                String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName))
                {
                    // A cancelled or failed load leaves the current store and loadedFileName
                    // unchanged.
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Extract the filename
                String fileName = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName))
                {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
