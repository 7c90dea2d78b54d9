/*
 * Describes one playlist track as a value object: fixed strings plus a TrackType that decides how
 * the track is opened, cached and shared. isSameItem and isSameTrack define identity by URI, title
 * and type only. The Parcelable methods carry an item across intents and saved state.
 */
package com.braratra.bestbirdringtone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable because it travels in intents (SetRingtoneService) and
 * in saved instance state. For a bundled track uri is its path in the assets, relative to the
 * playlist's folder; otherwise it is the track's URL.
 */
public class AudioItem implements Parcelable {

    /**
     * A bundled track with "" as uri and title. Any ASSET item with those two values counts as the
     * same track.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", null, null, null, null, TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String description;
    /**
     * Never null.
     */
    public final TrackType trackType;

    public AudioItem(String uri, String title, String artist, String album, String year,
                     String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared "no item" sentinel; it is the same track as no playlist item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or both are the same track.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // isSameItem(null, null) is true; isSameItem(x, null) and isSameItem(null, x) are false.
        if (a == null) {
            return b == null;
        }
        return a.isSameTrack(b);
    }

    /**
     * Only a file fetched over the network can be downloaded into the cache. Callers also rule out
     * live streams themselves.
     */
    public boolean isCacheable() {
        // The same test as shouldShareUri: URL and STREAM give true, and ASSET gives false.
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    /**
     * A bundled track is opened with getAssets().openFd(folder + "/" + uri).
     */
    public boolean isLocalAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * The share text gets the URI only when it means something outside this app, that is for a
     * network track; an asset path does not.
     */
    public boolean shouldShareUri() {
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    /**
     * Same URI, title and type. False for null.
     */
    public boolean isSameTrack(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Artist, album, year and description are ignored. Two items with the same uri, title and
        // type but different descriptions count as the same track.
        return equal(uri, other.uri) && equal(title, other.title) && trackType == other.trackType;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel field by field. A
        // swap would silently put values in the wrong fields.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The enum travels by name. Renaming a constant makes valueOf throw
        // IllegalArgumentException for parcels written before the rename, such as ones kept in
        // saved instance state.
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
