/*
 * Binds YouTubeActivityBase to one channel feed, taken from a string resource. It also shows the
 * refresh state as the toolbar subtitle.
 */
package fine.radio.dancehall;

/**
 * The app's YouTube feed screen: the channel of R.string.youtube_feed_url, its refresh state shown
 * as the toolbar's subtitle.
 */
public class YouTubeActivity extends YouTubeActivityBase {

    @Override
    protected void onRefreshStarted() {
        // The action bar can be absent, so each refresh callback checks before touching it.
        if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(R.string.refreshing);
    } // onRefreshStarted

    @Override
    protected void onRefreshFinished() {
        // Setting null clears the subtitle.
        if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(null);
    } // onRefreshFinished

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    } // getFeedUrl

} // YouTubeActivity
