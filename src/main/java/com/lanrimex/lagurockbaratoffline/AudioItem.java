/*
 * Describes a track and carries it between components as a Parcelable. For playback, two items are
 * the same when their location and type match; the text fields don't count. The write order in
 * writeToParcel must match the read order in CREATOR.
 */
package com.lanrimex.lagurockbaratoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream, or (before expansion)
 * a remote M3U playlist.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance: a caller that changes its public fields changes it for every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String location;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String location, String title, String description, TrackType type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Looks only at the location's scheme, while isRemote looks only at the type, so an ASSET item
     * with an http location counts as a URL but not as remote.
     */
    public boolean isUrl() {
        return location != null && (location.startsWith("http://") || location.startsWith("https://"));
    }

    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /** Same location and type. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type
                && (location == null ? other.location == null : location.equals(other.location));
    }

    /**
     * Two nulls count as the same; a null and an item don't.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first three values are read back in the constructor's argument order (location,
        // title, description), then the type by name, then the fields the constructor doesn't
        // take.
        dest.writeString(location);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
