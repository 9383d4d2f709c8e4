/*
 * A content provider over one SQLite database holding the channel and item tables. Every call maps
 * its URI to a table through table(), which rejects unknown URIs. For a row URI, where() and
 * args() put the row's id in front of the caller's filter. Writes notify observers of the URI only
 * when something changed. Cursors watch that URI so they can be reloaded.
 */
package fine.radio.dancehall;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The YouTube feed tables (YouTubeContract) in an SQLite database. A channel inserted with a link
 * that is already stored gives back that row.
 */
public class YouTubeProvider extends SQLiteContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;

    /**
     * "#" matches a numeric id segment, so channels/12 is CHANNEL_ID and channels/abc matches
     * nothing.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        matcher.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL_ID);
        matcher.addURI(YouTubeContract.AUTHORITY, "items", ITEMS);
        matcher.addURI(YouTubeContract.AUTHORITY, "items/#", ITEM_ID);
    }

    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE, so a second plain insert of the same link would fail; insert looks
            // the link up first.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, "
                    + "last_update TEXT)");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, "
                    + "video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    } // DatabaseHelper

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    } // onCreate

    /**
     * The table of the URI; for a row's URI the selection is narrowed to that row (where, args).
     */
    private static String table(Uri uri) {
        // Every query, insert, update, delete and getType passes through here, so an unknown URI
        // always ends in IllegalArgumentException.
        switch (matcher.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return YouTubeContract.ChannelContract.TABLE;
            case ITEMS:
            case ITEM_ID:
                return YouTubeContract.ItemContract.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    } // table

    private static boolean isRow(Uri uri) {
        int match = matcher.match(uri);
        return match == CHANNEL_ID || match == ITEM_ID;
    } // isRow

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) return selection;
        // Wrapping the caller's selection in parentheses keeps an OR inside it from escaping the
        // id test: items/7 with "channel_id=?" becomes "_id=? AND (channel_id=?)".
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    } // where

    /**
     * The selection's arguments, after the row's id for a row's URI.
     */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) return selectionArgs;
        int count = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[count + 1];
        // The id comes first to match the leading "_id=?"; with args ["3"], items/7 gives ["7",
        // "3"].
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    } // args

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        // Ties the cursor to the URI, so a notifyChange from a later write tells it to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    } // query

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A channel whose link is already stored returns that row's URI with nothing written and
        // no change notified.
        if (YouTubeContract.ChannelContract.TABLE.equals(table) && values.containsKey("link")) {
            Cursor existing = db.query(table, new String[] { "_id" }, "link=?",
                    new String[] { values.getAsString("link") }, null, null, null);
            try {
                if (existing.moveToFirst()) return ContentUris.withAppendedId(uri, existing.getLong(0));
            } finally {
                existing.close();
            }
        }
        long id = db.insert(table, null, values);
        // A failed insert, such as one breaking a constraint, returns null without notifying.
        if (id == -1) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    } // insert

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        // Observers are notified only when at least one row changed.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    } // update

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    } // delete

    @Override
    public String getType(Uri uri) {
        // A path of more than one segment is a single row: items/7 gives
        // "vnd.android.cursor.item/vnd.fine.radio.dancehall.youtube.items", and channels gives the
        // dir type.
        return "vnd.android.cursor." + (uri.getPathSegments().size() > 1 ? "item" : "dir") + "/vnd."
                + YouTubeContract.AUTHORITY + "." + table(uri);
    } // getType

} // YouTubeProvider
