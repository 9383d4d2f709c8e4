/*
 * Describes one track as an immutable value made through the mutable Builder; the type falls back
 * to URL when none is set. The same seven fields travel as JSON through toJson and fromJson, and
 * as a Parcel through writeToParcel and CREATOR, with the type stored by its enum name in both.
 * Playback compares tracks with isSameTrack, which looks only at the normalized URI, while equals
 * and hashCode use every field. isCacheable decides from the type and the URI whether a track may
 * be downloaded.
 */
package fine.radio.dancehall;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a station stream, a web file or a bundled asset.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the names are the values of R.array.Radio252510_track_types.
     */
    public enum TrackType {
        /**
         * The names are stored in JSON and parcels and read back with valueOf, so renaming a
         * constant breaks stored items.
         */
        SHOUTCAST,
        URL,
        ASSET;

        public boolean isStream() {
            return this == SHOUTCAST;
        }
    } // TrackType

    /**
     * All fields are null and the type is URL.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType type;

    AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        type = builder.type != null ? builder.type : TrackType.URL;
    } // AudioItem

    /**
     * The shared item that stands for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    } // empty

    /**
     * Trims the URI and drops a trailing slash; never returns null.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    } // normalizeUri

    /**
     * Two items are the same track when their normalized URIs match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    } // isSameTrack

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    } // hasWebUri

    public boolean isAsset() {
        return type == TrackType.ASSET;
    } // isAsset

    /**
     * Only web files can be downloaded into the cache; a stream never ends, so it is not.
     */
    public boolean isCacheable() {
        return !type.isStream() && hasWebUri();
    } // isCacheable

    JSONObject toJson() throws JSONException {
        // org.json's put drops a key whose value is null, so null fields are absent from the JSON
        // and come back null through optString's fallback.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("album", album).put("artist", artist).put("year", year).put("type", type.name());
    } // toJson

    static AudioItem fromJson(JSONObject json) {
        Builder builder = new Builder();
        builder.uri = json.optString("uri", null);
        builder.title = json.optString("title", null);
        builder.description = json.optString("description", null);
        builder.album = json.optString("album", null);
        builder.artist = json.optString("artist", null);
        builder.year = json.optString("year", null);
        // An unknown type name throws IllegalArgumentException from valueOf; it is not caught
        // here.
        builder.type = TrackType.valueOf(json.optString("type", TrackType.URL.name()));
        return builder.build();
    } // fromJson

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Every field takes part, so two items with the same URI but different titles are unequal,
        // although isSameTrack calls them the same.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    } // equals

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { uri, title, description, album, artist, year, type });
    } // hashCode

    @Override
    public int describeContents() {
        return 0;
    } // describeContents

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // type is never null, because the constructor fills in URL.
        out.writeString(type.name());
    } // writeToParcel

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            // Read in exactly the order writeToParcel wrote.
            builder.type = TrackType.valueOf(in.readString());
            return builder.build();
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields, then build() makes the item.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public TrackType type;

        public AudioItem build() {
            // The constructor copies the fields, so later changes to the builder do not touch
            // items already built.
            return new AudioItem(this);
        }
    } // Builder

} // AudioItem
