/*
 * Base activity that lists a video feed's items from a content provider and refreshes the feed
 * through YouTubeService. refreshFeed inserts a channel row for the feed URL and decides from its
 * last_update stamp whether data is older than five minutes. If so, it clears the stamp, registers
 * a response receiver and starts the service. Broadcasts for the matching URL drive the refresh
 * animation; on completion the stamp is rewritten and the receiver removed. A CursorLoader with id
 * 1 feeds items for the channel to the list. Receivers are registered in onCreate and onResume and
 * removed in onPause.
 */
package fine.radio.dancehall;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	/**
	 * Static, so it is shared by all instances; each onCreate overwrites it with getFeedUrl().
	 */
	private static String feedUrl;
	/**
	 * Stays -1 until refreshFeed reads the channel row; the loader's query uses it.
	 */
	private long channelId = -1;

	int adId = -1;

	private void registerStartReceiver() {
		// Guard so only one start receiver is ever registered at a time.
		if (startReceiver == null) {
			IntentFilter startFilter = new IntentFilter("fine.radio.dancehall.intent.action.FEED_STARTING");
			startFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			this.registerReceiver(startReceiver, startFilter);
		}
	}

	public final void refreshFeed(boolean force, boolean fetchNextPage) {
		// Only one refresh runs at a time: a registered response receiver means one is in flight.
		// A null or empty URL skips the refresh entirely.
		if (this.responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();

			values.put("title", feedUrl);
			values.put("link", feedUrl);
			Uri uri = resolver.insert(YouTubeContract.ChannelContract.CONTENT_URI, values);

			String nowStr = DateHelper.getCurrentDate();
			boolean fetch = false;

			Cursor c = resolver.query(uri, null, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					// The id is taken from the last path segment of the uri returned by insert.
					channelId = ContentUris.parseId(uri);

					if (force)
						fetch = true;
					else {
						String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
						if (lastUpdate == null || lastUpdate.equals(""))
							fetch = true;
						else {
							Date	lastUpdateDate = DateHelper.parseDate(lastUpdate);
							if (lastUpdateDate != null) {
								Calendar nextUpdateCal = Calendar.getInstance();
								nextUpdateCal.setTime(lastUpdateDate);
								// For example, a last update at 10:00 makes the next update due at
								// 10:05. At 10:04 nothing is fetched; at 10:06 compareTo is
								// negative and a fetch starts. If either date fails to parse, a
								// fetch happens anyway.
								nextUpdateCal.add(Calendar.MINUTE, 5);

								Date	nextUpdate = nextUpdateCal.getTime();
								Date	now = DateHelper.parseDate(nowStr);

								if (nextUpdate == null || now == null || nextUpdate.compareTo(now) < 0)
									fetch = true;
							} else
								fetch = true;
						}
					}
					c.close();
				}
			}

			if (fetch) {
				// Forced refreshes, such as the one from the menu, skip onRefreshStarted.
				if (!force)
					onRefreshStarted();

				IntentFilter filter = new IntentFilter("fine.radio.dancehall.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				this.responseReceiver = new YouTubeResponseReceiver();
				this.registerReceiver(responseReceiver, filter);

				ContentValues update = new ContentValues();
				// The stamp stays empty until FEED_PROCESSED arrives. A refresh cut short by
				// onPause is therefore retried next time, because an empty stamp forces a fetch.
				update.put("last_update", "");
				resolver.update(YouTubeContract.ChannelContract.CONTENT_URI, update,
								"_id=?",
								new String[] { "" + channelId });
				Intent msgIntent = new Intent(this, YouTubeService.class);
				msgIntent.putExtra("URL", feedUrl);
				msgIntent.putExtra("CHANNEL_ID", channelId);
				msgIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
				msgIntent.putExtra("NEXT_PAGE", fetchNextPage);
				startService(msgIntent);
			} else
				unregisterResponseReceiver();
		}
	}

	public class YouTubeResponseReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String url = intent.getStringExtra("URL");
	    	boolean starting = intent.getBooleanExtra("STARTING", false);
	    	if (intent.getAction().equals("fine.radio.dancehall.intent.action.FEED_STARTING")) {
	    		startRefreshAnimation();
	    	} else {
	    		// Broadcasts for other feeds are ignored.
	    		if (url == null || !url.equals(feedUrl))
	    			return;
	    		// A STARTING flag of true keeps the animation running. Otherwise the refresh is
	    		// done: the animation stops, the receiver is dropped, and last_update is stamped
	    		// with the current date, which restarts the five-minute window.
	    		if (!starting) {
			    	stopRefreshAnimation();
			    	unregisterResponseReceiver();
			    	String lastUpdate = DateHelper.getCurrentDate();
		    		ContentResolver resolver = getContentResolver();
		    		ContentValues update = new ContentValues();
		    		update.put("last_update", lastUpdate);
		    		resolver.update(YouTubeContract.ChannelContract.CONTENT_URI, update,
		    						"_id=?",
		    						new String[] { "" + channelId });
	    		} else
	    			startRefreshAnimation();
	    	}
	    }
	}

	public class YouTubeStartReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String url = intent.getStringExtra("URL");
	    	if (url != null && url.equals(feedUrl))
	    		startRefreshAnimation();
	    }
	}

	protected final void unregisterResponseReceiver() {
		if (this.responseReceiver != null) {
			this.unregisterReceiver(responseReceiver);
			this.responseReceiver = null;
		}
	}
	
	public final void forceRefresh() {
		refreshFeed(true, false);
	}
	
	/**
	 * If the menu does not exist yet, refreshPending is set so onCreateOptionsMenu replays the
	 * expansion.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else
			refreshPending = true;
	}
	
	protected final void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		// onRefreshFinished runs even when there is no menu item to collapse.
		onRefreshFinished();
		
		refreshPending = false;
	}
	
	protected abstract void onRefreshStarted();
	protected abstract void onRefreshFinished();
	protected abstract String getFeedUrl();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before refreshFeed and initLoader, since both read it.
		feedUrl = this.getFeedUrl();
		
		if (adId == -1)
			adId = AdHelper.getAdId(this);
		
		this.registerStartReceiver();
		this.refreshFeed(false, false);

		// The item loader is created only when there is a feed.
		if (feedUrl != null && !feedUrl.equals(""))
			getSupportLoaderManager().initLoader(1, null, this);
		
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = {
			"_id",
			"title",
			"video_id",
			"description",
			"pubdate",
			"thumb"
		};
		String   selection = "channel_id = ?";
		String[] selectionArgs = { Long.toString(channelId) };

		SharedPreferences prefs = getSharedPreferences("fine.radio.dancehall.YouTubeRefreshDates", MODE_PRIVATE);
		String cutoffDate = null;
		if (prefs != null)
			cutoffDate = prefs.getString(Long.toString(channelId), null);
		
		// An optional cutoff date, stored per channel id, becomes a second argument. For example,
		// args ["7"] become ["7", cutoff] with selection "channel_id = ? AND last_update >= ?".
		if (cutoffDate != null) {
			selection += " AND last_update >= ?";
			String[] oldArgs = selectionArgs;
			selectionArgs = new String[oldArgs.length + 1];
			System.arraycopy(oldArgs, 0, selectionArgs, 0, oldArgs.length);
			selectionArgs[oldArgs.length] = cutoffDate;
		}

		return new android.support.v4.content.CursorLoader(this, YouTubeContract.ItemContract.CONTENT_URI,
		                                   projection, selection, selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);

		// Replays a start request that arrived before the menu existed.
		if (refreshPending)
			startRefreshAnimation();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only loader 1 feeds the list.
		if (loader.getId() != 1)
			return;
		swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) { swapCursor(null); }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh)
			return super.onOptionsItemSelected(item);
		
		// A forced refresh ignores the five-minute rule but is still skipped while another refresh
		// is in flight.
		refreshFeed(true, false);

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Receivers are removed, the animation is stopped (which calls onRefreshFinished) and the
		// service is stopped. onResume re-registers and runs a non-forced refresh.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}

		unregisterResponseReceiver();
		
		stopRefreshAnimation();
		
		stopService(new Intent(this, YouTubeService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.registerStartReceiver();
		this.refreshFeed(false, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
