/*
 * Defines the authority, table names and content URIs through which clients reach the YouTube
 * channel and item tables of YouTubeProvider.
 */
package fine.radio.dancehall;

import android.net.Uri;

/**
 * The YouTube feed tables of YouTubeProvider: channels (_id, title, link, last_update) and their
 * items (_id, channel_id, title, video_id, description, pubdate, thumb, last_update).
 */
public final class YouTubeContract {

    public static final String AUTHORITY = "fine.radio.dancehall.youtube";

    private YouTubeContract() { }

    public static final class ChannelContract {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        private ChannelContract() { }
    } // ChannelContract

    public static final class ItemContract {
        public static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        private ItemContract() { }
    } // ItemContract

} // YouTubeContract
