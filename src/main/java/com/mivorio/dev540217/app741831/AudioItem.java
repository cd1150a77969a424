package com.mivorio.dev540217.app741831;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file (an asset path, or an http(s) URL) or a live radio stream.
 */
public class AudioItem implements Parcelable {

    /** How the track is played: a file with an end, or a live stream */
    enum StreamType {
        FILE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

    String title;
    String artist;
    String album;
    String year;
    String description;
    String uri;
    StreamType stream;

    AudioItem(String title, String description, String uri, StreamType stream) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.stream = stream;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    /**
     * An asset path has no scheme; it is opened from the APK's assets.
     */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /**
     * Where an asset item lies in the assets: in the playlist's folder, when it has one.
     */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * A remote file that the download cache can keep.
     */
    boolean isDownloadable() {
        return !stream.isLive() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Shared text names the uri of remote tracks; an asset path means nothing outside the app.
     */
    boolean showUri() {
        return uri != null && uri.length() > 0 && !isAsset();
    }

    /**
     * The same uri; never the same as null or the empty item.
     */
    boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(title, description, in.readString(), StreamType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
