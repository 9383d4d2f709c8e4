package fine.radio.dancehall;

import android.content.ContentProvider;

/**
 * Base content provider for an SQLite database.
 */
@SuppressWarnings("ucd")
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Per-thread transaction flag.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

} // SQLiteContentProvider
