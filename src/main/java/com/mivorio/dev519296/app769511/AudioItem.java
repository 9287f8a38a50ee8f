package com.mivorio.dev519296.app769511;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One entry of a playlist: a live stream, a bundled asset (uri relative to the playlist folder)
 * or a remote file.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        LIVE, ASSET, REMOTE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** Maps a value of the track types array ("live", "asset", "remote") to a source. */
        public static Source fromType(String type) {
            if ("live".equalsIgnoreCase(type)) {
                return LIVE;
            }
            return "asset".equalsIgnoreCase(type) ? ASSET : REMOTE;
        }
    }

    public String uri, title, album, artist, year, description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = (source != null) ? source : Source.REMOTE;
    }

    private AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
        this.album = in.readString();
        this.artist = in.readString();
        this.year = in.readString();
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, Source.REMOTE);
    }

    public boolean isPlayable() {
        return (this.uri != null) && (this.uri.length() > 0);
    }

    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    /** A link worth sharing: playable and not a bundled asset. */
    public boolean isUriVisible() {
        return isPlayable() && !isAsset();
    }

    /** Canonical form of a uri for comparison: trimmed, without a trailing slash; null gives "". */
    public static String normalize(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Both items are playable and point at the same uri (ignoring case). */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && a.isPlayable()
                && normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(this.uri, other.uri) && ObjectUtils.areEqual(this.title, other.title)
                && ObjectUtils.areEqual(this.album, other.album) && ObjectUtils.areEqual(this.artist, other.artist)
                && ObjectUtils.areEqual(this.year, other.year) && ObjectUtils.areEqual(this.description, other.description)
                && this.source == other.source;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.uri, this.title, this.album, this.artist, this.year, this.description, this.source });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.source.name());
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
