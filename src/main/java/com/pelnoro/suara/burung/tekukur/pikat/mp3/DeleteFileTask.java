/*
 * Runs one file deletion on an AsyncTask worker thread and hands File.delete's result to the
 * callback on the main thread, where onPostExecute runs.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on the main thread whether
 * it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteFileCallback
    {
        void onResult(boolean success);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; false covers both a missing file and one that could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
