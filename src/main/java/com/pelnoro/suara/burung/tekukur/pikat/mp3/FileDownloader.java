/*
 * Runs queued HTTP downloads one at a time on IntentService's worker thread, copying each reply
 * body to a file and announcing each stage by broadcast. A CANCEL is checked on the main thread in
 * onStartCommand and sets the volatile cancelled flag, which the worker's copy loop polls between
 * reads; downloadingUri and cancelled are the only state the two threads share.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time. Broadcasts DOWNLOADING once the
 * reply is accepted, then DOWNLOADED (with the AUTOPLAY extra passed back), CANCELLED or ERROR
 * (with ERROR_MESSAGE). A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
    /**
     * The URI of the running download, and whether a CANCEL for it has arrived.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The cancel is handled here rather than in onHandleIntent, so that it takes effect while
        // the worker thread is still running the download it is meant to cancel.
        if ((intent != null) && "com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI");
            // A cancel for a URI that is not running right now, such as one still queued, is
            // dropped, and that download still runs later.
            if ((fromUri != null) && fromUri.equals(downloadingUri))
            {
                cancelled = true;
            }
        }
        // Every intent, cancels included, still goes to IntentService's queue so that its start id
        // is handled and stopped on the worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The queued cancel intent has already done its work in onStartCommand
        if ((intent == null) || "com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        String fromUri = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TO_PATH");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);

        // The flag is cleared before the URI is published, so a cancel that matches the new URI
        // can never be wiped out by this reset.
        cancelled = false;
        downloadingUri = fromUri;

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", fromUri);
        result.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TO_PATH", toPath);
        try
        {
            // A malformed FROM_URI throws MalformedURLException, an IOException, so it ends as
            // ERROR like any network failure.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try
            {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.ACCEPT_HEADER"));
                // Any status other than 200, e.g. 206 or 404, ends as ERROR with a message such as
                // "HTTP 404 Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // The media type is compared without its parameters, such as the charset
                String type = connection.getContentType();
                // e.g. "Text/HTML; charset=UTF-8" becomes "text/html", so the listed types must be
                // lower case to match; Locale.US keeps the lower-casing independent of the device
                // language.
                if ((type != null) && (unacceptableTypes != null)
                        && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                {
                    throw new IOException("Unacceptable content type: " + type);
                }

                // Sent on a copy so that result keeps no action of its own, and only after both
                // checks have passed.
                Intent downloading = new Intent(result);
                downloading.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.DOWNLOADING");
                sendBroadcast(downloading);

                // TO_PATH is created or truncated only here, after the checks; try-with-resources
                // closes both streams before the disconnect in finally.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is tested before every read, so a cancel stops the copy within one
                    // 8 KB buffer once any blocked read returns.
                    while (!cancelled && ((count = in.read(buffer)) != -1))
                    {
                        out.write(buffer, 0, count);
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }

            // A cancel that lands after the last read but before this check still marks the whole
            // download CANCELLED.
            if (cancelled)
            {
                result.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.CANCELLED");
            }
            else
            {
                result.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.DOWNLOADED");
                result.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUTOPLAY", false));
            }
        }
        catch (IOException e)
        {
            result.setAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.ERROR");
            result.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.ERROR_MESSAGE", e.getMessage());
        }
        downloadingUri = null;

        // Cancelled and failed downloads lose their file; delete just returns false if no file was
        // ever created.
        if (!"com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.broadcast.DOWNLOADED".equals(result.getAction()))
        {
            file.delete();
        }
        // Sent last, so a failure is never reported while its partial file is still on disk.
        sendBroadcast(result);
    }
}
