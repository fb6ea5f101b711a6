/*
 * Fetches the status page of the SHOUTcast v1 server behind a stream URL on a background thread,
 * parses it into a ShoutcastStatus and reports to the ResultListener on the main thread.
 * doInBackground stores the URL and a failure code in fields that onPostExecute reads afterwards,
 * so an instance serves a single request. parse is static and touches no network, so it can be
 * used on page text alone.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the SHOUTcast v1 server of a live stream URL for its status page /7.html, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * usually inside html and body tags.
 */
final class RemoteTrackInfoTask extends TrackInfoLoader<String, ShoutcastStatus> {

    /**
     * Called on the main thread with the status, or with the stream URL and a failure code: -1 the
     * page is not a status page, -2 the server cannot be reached or read, -3 it answers with an HTTP
     * error.
     */
    interface ResultListener {
        void onTrackInfo(ShoutcastStatus status);

        void onFailure(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int failure;

    RemoteTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        // Only the first URL is used, and it is kept for the failure report.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // Only the protocol, host and port survive, because the path and query are replaced by
            // /7.html. A URL without a port gives -1, which the URL constructor takes as the
            // protocol's default port.
            connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html").openConnection();
            // The server sends the page to a browser, and the stream to any other client.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A connect or read timeout of 15 seconds raises an IOException, which is reported as
            // -2.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failure = -3;
                return null;
            }

            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                page.append(line);
            }
            reader.close();

            // Set before parsing so that a null from parse is reported as not a status page.
            failure = -1;
            return parse(page.toString());
        } catch (IOException e) {
            failure = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (status != null) {
            listener.onTrackInfo(status);
        } else {
            listener.onFailure(url, failure);
        }
    }

    /**
     * Null unless the text, without its tags, holds six numbers and a title, separated by commas.
     * The title may hold commas itself.
     */
    static ShoutcastStatus parse(String page) {
        // Example: "<html><body>3,1,10,100,7,128,Artist, Live</body></html>" loses its tags, and
        // the limit of 7 keeps "Artist, Live" whole as the seventh field. Text with fewer than six
        // commas gives fewer fields.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        try {
            return new ShoutcastStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
