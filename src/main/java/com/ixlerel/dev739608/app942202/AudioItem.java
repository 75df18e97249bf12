/*
 * Describes one playlist track as public fields plus a Type. Items are built through Builder, with
 * type ASSET by default, and passed between components as a Parcelable. equals and hashCode
 * compare all seven fields, while isSame compares only type and normalized uri, so two entries for
 * one track with different titles are the same track but not equal.
 */
package com.ixlerel.dev739608.app942202;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a {@link Playlist}. An ASSET track's uri is a file name under the playlist's
 * assets folder; URL and LIVE_STREAM tracks are reached by their uri; a PLAYLIST entry is an
 * .m3u list that expansion replaces by the tracks it lists.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built with every text field null and type ASSET.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    private AudioItem(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        uri = builder.uri;
        description = builder.description;
        type = builder.type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // Fields are read in the order writeToParcel writes them; changing one order without the
        // other shifts every field after it.
        type = Type.valueOf(in.readString());
    }

    /** The one shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * ASSET and PLAYLIST items are not remote; of the remote ones, only URL items are
     * downloadable, and live streams are not.
     */
    public boolean isRemote() {
        return type == Type.URL || type == Type.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /** Same track: same type and the same uri once normalized, ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // A null uri on either side never matches, even when both are null, unless the two are the
        // same object.
        if (a == null || b == null || a.type != b.type || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** Trims the uri and drops a trailing slash, e.g. " http://host/a/ " gives "http://host/a". */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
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
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items have equal hashes.
        return Arrays.hashCode(new Object[]{title, artist, album, year, uri, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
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

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.ASSET;
        public String artist;
        public String album;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
