package material.manele.manele.dutacristian;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a playlist. An asset track has a plain file name as its uri and is read from the
 * playlist's folder in the assets; a remote track or stream has a web address.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared item standing for "no track": its null uri matches no real track.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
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

    static AudioItem none() {
        return NONE;
    }

    /**
     * A uri without a scheme, such as "track.wav", names a file in the assets.
     */
    boolean isAsset() {
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    boolean hasWebUri() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) ||
                uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Only a remote file can be downloaded; a live stream has no end to download.
     */
    boolean isDownloadable() {
        return hasWebUri() && !type.isLiveStream();
    }

    /**
     * The same entry: uri, title, description and type all equal. Tags read later (artist, album,
     * year) do not count.
     */
    boolean isSameTrack(AudioItem other) {
        return other != null &&
                equal(uri, other.uri) &&
                equal(title, other.title) &&
                equal(description, other.description) &&
                type == other.type;
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameTrack(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }
}
