/*
 * Immutable track description: values are gathered in the public fields of AudioItemBuilder and
 * copied into final fields by build(), or restored from a Parcel in the order writeToParcel uses.
 * equals and hashCode cover all seven fields, so two items from separate sources match when every
 * text and the type agree. The service relies on this to tell whether a paused track is the one
 * asked for.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. An ASSET's uri is an asset file name (inside the playlist's folder when
 * it has one), a REMOTE's the URL of a file, a LIVE_STREAM's the URL of a SHOUTcast stream.
 */
public final class AudioItem implements Parcelable {

    public enum AudioItemType {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final AudioItemType type;

    private AudioItem(AudioItemBuilder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        type = builder.type;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * field.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // The type travels as its enum name, or null when unset; an unknown name makes valueOf
        // throw IllegalArgumentException.
        type = typeName != null ? AudioItemType.valueOf(typeName) : null;
    }

    static boolean areEqual(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * An item with empty texts, compared against when no track is current.
     */
    static AudioItem emptyItem() {
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.uri = "";
        builder.title = "";
        builder.description = "";
        builder.artist = "";
        builder.album = "";
        builder.year = "";
        // The type is ASSET rather than null, so type checks on this item give a definite answer.
        builder.type = AudioItemType.ASSET;
        return builder.build();
    }

    /**
     * The uri without surrounding blanks; "" for null.
     */
    static String normalizeUri(String uri) {
        // Example: "  song.mp3 " becomes "song.mp3".
        return uri != null ? uri.trim() : "";
    }

    boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    boolean isRemote() {
        // Live streams count as remote here, but isDownloadable below excludes them, since a
        // stream has no file to keep.
        return type == AudioItemType.REMOTE || type == AudioItemType.LIVE_STREAM;
    }

    boolean isDownloadable() {
        return type == AudioItemType.REMOTE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part, and the type is compared by identity, which is enough for enum
        // constants.
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written as its name, so the parcel does not depend on enum ordinals.
        out.writeString(type != null ? type.name() : null);
    }

    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public AudioItemType type;

        public AudioItem build() {
            // The builder's field values are copied, so later changes to the builder do not affect
            // the built item.
            return new AudioItem(this);
        }
    }
}
