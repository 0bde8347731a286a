package net.mivorio.dev459376.app948098;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist. The uri is both the play address and the key of the download cache;
 * duration is in seconds.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of entry; the track_types arrays hold these names exactly.
     */
    public enum AudioKind {
        /** An episode file on a web server; it can be streamed or downloaded into the cache. */
        PODCAST,
        /** A live stream; never cached. */
        STREAM,
        /** A live stream given as an m3u or pls playlist address. */
        PLAYLIST_URL,
        /** A file shipped in the app's assets, relative to the playlist folder. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE;

        public boolean isLive() {
            return this == STREAM || this == PLAYLIST_URL;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String pubDate;
    public AudioKind kind;
    public int duration;

    public AudioItem() {
    }

    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        item.uri = "";
        item.title = "";
        item.kind = AudioKind.PODCAST;
        return item;
    }

    public boolean isPodcast() {
        return kind == AudioKind.PODCAST;
    }

    public boolean isStream() {
        return kind == AudioKind.STREAM;
    }

    public boolean isPlaylistUrl() {
        return kind == AudioKind.PLAYLIST_URL;
    }

    public boolean isAsset() {
        return kind == AudioKind.ASSET;
    }

    public boolean isLocalFile() {
        return kind == AudioKind.LOCAL_FILE;
    }

    /**
     * True for entries played from the device itself: assets and local files.
     */
    public boolean isLocal() {
        return kind == AudioKind.ASSET || kind == AudioKind.LOCAL_FILE;
    }

    /**
     * Two items are the same when they have the same address; false for null.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static class AudioItemBuilder {
        public String file;
        public String title;
        public String description;
        public AudioKind kind;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.kind = kind;
            return item;
        }
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        pubDate = in.readString();
        String kindName = in.readString();
        kind = kindName != null ? AudioKind.valueOf(kindName) : null;
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeString(kind != null ? kind.name() : null);
        out.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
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
