/*
 * Keeps an ordered list of audio items with a current index, a play order and a repeat mode, and
 * moves that index when tracks are skipped or end. Play positions and item indexes are kept apart:
 * in SHUFFLE order shuffleOrder maps one to the other and is rebuilt on use whenever its length no
 * longer fits the items. PlaylistBuilder makes instances, and PlaylistFile round-trips a playlist
 * with its index and order through JSON.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of audio items with a current index and the rules for moving through them in play order
 * (sequential or shuffled) under a repeat mode. PlaylistBuilder makes one from the track arrays;
 * PlaylistFile saves it as JSON and loads it back.
 */
public class Playlist {

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Shared by all playlists and made lazily by checkInitialized, which shuffle always calls
     * first.
     */
    private static Random random;

    public String id;
    public String title;
    public String name;
    public String path;
    public String folder;
    public String ownerClassName;
    public String author;
    public String category;
    public String description;
    public String imageUrl;
    public PlaylistSource source;
    public PlaylistOrder order;
    public RepeatMode repeatMode;
    /**
     * The builder's timestamp: when create finished, the saved value after a load, or 0 from build
     * on an unstamped builder.
     */
    public long createdAt;
    /**
     * May be null, e.g. from build without items; size and getItem then treat the playlist as
     * empty.
     */
    public ArrayList<AudioItem> items;
    /**
     * A permutation of item indexes in play order, e.g. [2, 0, 1] plays item 2 first; null until
     * SHUFFLE order first needs it.
     */
    public ArrayList<Integer> shuffleOrder;
    /**
     * Set by callers and read by PlaylistAdapter for the current row's marker; nothing in this
     * class changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * May hold any value, even one left out of range after items change; the getters below read
     * such a value as -1.
     */
    private int currentIndex = -1;

    /**
     * items is the builder's own list, not a copy, so changes to builder.items show in the
     * playlist; the index starts at -1 and shuffleOrder at null.
     */
    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        path = builder.path;
        ownerClassName = builder.ownerClassName;
        author = builder.author;
        category = builder.category;
        description = builder.description;
        imageUrl = builder.imageUrl;
        source = builder.source;
        order = builder.order;
        repeatMode = builder.repeatMode;
        createdAt = builder.timestamp;
        items = builder.items;
    }

    /**
     * The playlist read by a completed PlaylistFile.load.
     */
    Playlist(PlaylistFile file, Context context) {
        // Requires a load that parsed the whole file: otherwise file.loaded is null and this call
        // throws NullPointerException.
        this(file.loaded);
        currentIndex = file.currentIndex;
        // Restored as saved; an order of the wrong length is rebuilt on first shuffled use, and an
        // out-of-range index reads as -1.
        shuffleOrder = file.shuffleOrder;
    }

    /**
     * Reads R.bool.playlist_expandable: when true the playlist is loaded and expanded through
     * Audio262058_PlaylistManager, otherwise the activity builds it itself.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Makes the random source that shuffle uses, once.
     */
    static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The current index, or -1 when it names no item.
     */
    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    void setCurrentIndex(int index) {
        // Not checked: an out-of-range value is kept and reads back as -1 from getCurrentIndex.
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * Same playlist identity: equal path and owner class. The items are not compared.
     */
    boolean isSameAs(Playlist other) {
        return other != null
                && ObjectUtils.equal(path, other.path)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /**
     * Moves to the next track in play order and returns true when there is one to play. A manual
     * move wraps after the last track; at the end of a track ONE_TRACK stays on it, ALL_TRACKS
     * wraps and OFF stops after the last. Without a current track it goes to the first.
     */
    boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }

        // Works in play positions so both orders share one path; e.g. with shuffleOrder [2, 0, 1]
        // and item 0 current, position is 1 and next picks item 1.
        int position = toPlayPosition(getCurrentIndex());
        if (position == -1) {
            position = 0;
        } else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            // Play the same track again
            return true;
        } else if (position + 1 < count) {
            // e.g. with 5 items, position 2 becomes 3, while position 4 falls through to the wrap
            // check.
            position++;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            // OFF after the last track: the index stays on that track and the caller gets false.
            return false;
        }

        currentIndex = toItemIndex(position);
        return true;
    }

    /**
     * Moves back one track in play order. The first track stays current, except with ALL_TRACKS,
     * which wraps to the last. Without a current track it goes to the first.
     */
    boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }

        int position = toPlayPosition(getCurrentIndex());
        // e.g. with 4 sequential items, index 2 becomes 1, and index 0 becomes 3 only under
        // ALL_TRACKS.
        if (position > 0) {
            position--;
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = count - 1;
        } else {
            // Reached both for position 0 without ALL_TRACKS and for no current track; the first
            // track in play order becomes current and true is still returned.
            position = 0;
        }

        currentIndex = toItemIndex(position);
        return true;
    }

    /**
     * Makes a new random play order of all the items.
     */
    void shuffle() {
        checkInitialized();
        int count = size();
        // Built from 0 to count-1, so any earlier order is discarded; e.g. 3 items may become [1,
        // 2, 0].
        ArrayList<Integer> newOrder = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder, random);
        // Stored even in SEQUENTIAL order, and used once order becomes SHUFFLE if its size still
        // fits.
        shuffleOrder = newOrder;
    }

    /**
     * Has a side effect, creating shuffleOrder when needed, so even the index conversions below
     * can change state.
     */
    private boolean isShuffled() {
        if (order != PlaylistOrder.SHUFFLE) {
            return false;
        }

        // An order that no longer fits the items, or none yet, is made anew
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    // Position in play order of an item index (-1 stays -1)
    private int toPlayPosition(int index) {
        return index != -1 && isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    // Item index at a position in play order
    private int toItemIndex(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist, either from fields set by the caller (build) or from the four parallel
     * track arrays (withTracks, then create, which a cancel from another thread stops).
     */
    public static class PlaylistBuilder {

        /**
         * WAITING until create runs, BUILDING during it, then READY or CANCELLED; build alone
         * never changes it, and cancel sets CANCELLED at any time.
         */
        public enum BuilderStatus {
            WAITING,
            BUILDING,
            READY,
            CANCELLED
        }

        public String id;
        public String title;
        public String path;
        public String author;
        public String category;
        public String description;
        public String imageUrl;
        public String ownerClassName;
        public volatile BuilderStatus status = BuilderStatus.WAITING;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Set by cancel, possibly from another thread, and never cleared, so a cancelled builder
         * stays cancelled.
         */
        private volatile boolean cancelled;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * A playlist named after the screen that builds it.
         */
        public PlaylistBuilder(Context context) {
            // id is the context's class name; the title is an activity's title, or null for any
            // other context.
            this(context.getClass().getName(),
                    context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Uses the fields as they stand, checking no track arrays and stamping no timestamp; only
         * create does that.
         */
        public Playlist build() {
            return new Playlist(this);
        }

        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Makes one item per index of the track arrays, like Audio262058.onCreate does. Arrays
         * that are missing or differ in length give a playlist with no items. Returns null when
         * cancelled.
         */
        public Playlist create() {
            // A builder cancelled before create starts returns null without touching status or
            // items.
            if (cancelled) {
                return null;
            }
            status = BuilderStatus.BUILDING;
            // Cleared first so a failed length check leaves no list from an earlier create behind.
            items = null;

            // e.g. 3 files with 2 titles fails this check and yields a playlist with no items, not
            // an error.
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == trackTypes.length) {

                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0, n = files.length; i < n; ++i) {
                    // Checked once per track, so a cancel stops within one item; the tracks made
                    // so far stay in items.
                    if (cancelled) {
                        status = BuilderStatus.CANCELLED;
                        return null;
                    }

                    // valueOf throws IllegalArgumentException for a name that is no AudioItemType
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                    items.add(itemBuilder.build());
                }
            }

            timestamp = System.currentTimeMillis();
            status = BuilderStatus.READY;
            return build();
        }

        public void cancel() {
            cancelled = true;
            status = BuilderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist saved as plain JSON in the app's files directory: the playlist's fields, its
     * current index and shuffle order, and an "items" array of objects with uri, title,
     * description, type, artist, album and year.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            READING,
            WRITING,
            COMPLETE,
            ERROR,
            CANCELLED
        }

        public volatile PlaylistFileState state;
        public long lastModified;
        private Playlist playlist;
        /**
         * Filled by load only once the whole file is parsed, and read by the
         * Playlist(PlaylistFile, Context) constructor.
         */
        private PlaylistBuilder loaded;
        private int currentIndex = -1;
        private ArrayList<Integer> shuffleOrder;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the file from the app's files directory. A missing file throws
         * FileNotFoundException; an unreadable one ends in the ERROR state and throws IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            // Overwrites any earlier state, CANCELLED included, so only a cancel made after this
            // point stops the load.
            state = PlaylistFileState.READING;
            try {
                // lastModified is 0 for a missing file; openFileInput then throws
                // FileNotFoundException, which the IOException handler turns into ERROR.
                lastModified = context.getFileStreamPath(fileName).lastModified();

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // A cancel is seen after a read returns, and that block is dropped unwritten.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns quietly: no exception, loaded unchanged and state
                // CANCELLED.
                if (isCancelled()) {
                    return;
                }

                // Decoded as UTF-8, the encoding write uses; JSONObject needs the whole text,
                // hence the in-memory buffer.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
                builder.path = json.optString("path", null);
                builder.ownerClassName = json.optString("ownerClassName", null);
                builder.author = json.optString("author", null);
                builder.category = json.optString("category", null);
                builder.description = json.optString("description", null);
                builder.imageUrl = json.optString("imageUrl", null);
                // Absent enum keys fall back to the builder defaults; a name matching no constant
                // throws IllegalArgumentException, reported below as a bad file.
                builder.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
                builder.order = PlaylistOrder.valueOf(json.optString("order", PlaylistOrder.SEQUENTIAL.name()));
                builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                builder.timestamp = json.optLong("createdAt");
                // Not checked against the item count; an out-of-range value reads as -1 later.
                currentIndex = json.optInt("currentIndex", -1);
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    shuffleOrder = new ArrayList<Integer>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        shuffleOrder.add(order.getInt(i));
                    }
                }

                // items is required: a file without it throws JSONException and ends in ERROR, and
                // each item's type is required too.
                JSONArray array = json.getJSONArray("items");
                builder.items = new ArrayList<AudioItem>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = item.optString("uri", null);
                    itemBuilder.title = item.optString("title", null);
                    itemBuilder.description = item.optString("description", null);
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(item.getString("type"));
                    itemBuilder.artist = item.optString("artist", null);
                    itemBuilder.album = item.optString("album", null);
                    itemBuilder.year = item.optString("year", null);
                    builder.items.add(itemBuilder.build());
                }

                // Set before the state check, so a load cancelled during parsing still leaves
                // loaded filled while state stays CANCELLED.
                loaded = builder;
                // A cancel that came while parsing is kept
                if (state == PlaylistFileState.READING) {
                    state = PlaylistFileState.COMPLETE;
                }
            } catch (IOException e) {
                // Failures happen before loaded is set, so it keeps its earlier value, null on a
                // first load.
                state = PlaylistFileState.ERROR;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.ERROR;
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        /**
         * Writes the playlist as JSON text (UTF-8). Null fields are left out.
         */
        public void write(DataOutputStream out) throws IOException {
            // Needs the PlaylistFile(Playlist) constructor; the playlist's index and order are
            // taken as they are at this call.
            try {
                JSONObject json = new JSONObject();
                // put with a null value removes the key, which is how null fields are left out;
                // load reads them back as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("path", playlist.path);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                // Enums are saved by name, so renaming a constant makes older files fail to load.
                json.put("source", nameOf(playlist.source));
                json.put("order", nameOf(playlist.order));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                json.put("createdAt", playlist.createdAt);
                // Saves -1 rather than an out-of-range raw index.
                json.put("currentIndex", playlist.getCurrentIndex());
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }

                JSONArray array = new JSONArray();
                // size() is 0 for null items, so such a playlist saves an empty array and loads
                // back with an empty list.
                for (int i = 0, n = playlist.size(); i < n; i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("type", nameOf(item.type));
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    array.put(object);
                }
                json.put("items", array);

                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A null enum becomes null, so put drops the key and load falls back to the default.
         */
        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }
    }
}
