/*
 * Keeps one in-memory audio cache map current for a named cache file, and runs loading, saving,
 * downloading and deleting through other services whose results come back as local broadcasts.
 * onCreate registers four receivers on LocalBroadcastManager. Loader results switch or merge the
 * current map, saver results clear the in-flight save marker, and downloader and updater results
 * update item status and rebroadcast AUDIO_CACHE_* events. Shared state is the current map, a
 * process-wide static table of maps by file name, the in-flight load and save names, the pending
 * download URIs and an active download count. Each download handed to FileDownloader raises the
 * count and keeps the service in the foreground; at zero the service saves changed data and leaves
 * the foreground.
 */
package fine.radio.dancehall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either by starting it with one of the AUDIO_CACHE_*_ACTION intents or by
 * binding for the AudioCacheManager methods; both paths act on cacheMap, so while the service
 * exists they see the same items.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
	/**
	 * The four receivers are created and registered in onCreate only while null, and are
	 * unregistered and nulled in onDestroy, so each is registered at most once per instance.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs whose downloads this service is waiting on. It is dropped to null whenever it empties,
	 * so every reader goes through isPending or checks for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Both times come from System.currentTimeMillis and start at 0, so a fresh instance has no
	 * unsaved changes. lastSaveTime moves only on a successful save of savingFile, and
	 * lastChangeTime on each reported status change and each applied load. hasUnsavedChanges
	 * compares them strictly, so a change stamped at 1000 and a save stamped at 1000 count as
	 * saved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Raised once per download handed to FileDownloader in startDownload and lowered by terminal
	 * downloader and updater results. Each lowering clamps at 0, where the service saves if
	 * changed and leaves the foreground.
	 */
	private int activeDownloads;
	
	/**
	 * Results of AudioCacheSaver. Only a result naming savingFile is acted on, so the result of a
	 * save that startSaver has since replaced with a save of another file is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
					
			if("fine.radio.dancehall.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String cacheFile = intent.getStringExtra(FILENAME_EXTRA);
				
				if(cacheFile != null && cacheFile.equals(savingFile))
				{
					// Only a successful save moves lastSaveTime; after a cancel or an error
					// hasUnsavedChanges stays true and the next saveIfChanged starts the save
					// again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(cacheFile);
					// Clearing the marker lets startSaver accept a new save of this same file.
					savingFile = "";
					//Load any pending file request
					if(nextLoadFile != null && nextLoadFile.length() > 0)
					{ 
						// loadFile clears nextLoadFile only when it starts a load; the line below
						// also clears it when the file is already loading and loadFile skips it.
						loadFile(nextLoadFile);
						nextLoadFile = "";
					}
				}
			}
			else if("fine.radio.dancehall.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String cacheFile = intent.getStringExtra(FILENAME_EXTRA);
				
				if(cacheFile != null && cacheFile.equals(savingFile))
				{ 
					broadcastCancelled(cacheFile);
					savingFile = ""; 
					
					if(nextLoadFile != null && nextLoadFile.length() > 0)
					{ 
						loadFile(nextLoadFile);
						nextLoadFile = "";
					}
				}
			}
			else if("fine.radio.dancehall.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String cacheFile = intent.getStringExtra(FILENAME_EXTRA);
				
				if(cacheFile != null && cacheFile.equals(savingFile))
				{ 
					// The saver's error reaches listeners as the generic error, with an empty FILE
					// extra instead of the file name.
					broadcastError();
					savingFile = ""; 
					
					if(nextLoadFile != null && nextLoadFile.length() > 0)
					{ 
						loadFile(nextLoadFile);
						nextLoadFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Results of AudioCacheLoader, in two modes. With MERGE_AND_DELETE_EXTRA the loaded file is
	 * folded into the current cache and its file is deleted; without it the result may become the
	 * current cache through switchCache. In both modes the loaded map is looked up by name in the
	 * static table, not taken from the intent.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("fine.radio.dancehall.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra(FILENAME_EXTRA);
				
				if(cacheFile != null && cacheFile.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);

					if(mergeAndDelete)
					{
						// A merge of the current file into itself is skipped. When the table holds
						// no map for the file, nothing below runs: there is no broadcast, and
						// loadingFile is left as it is.
						if(cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(currentFile))
						{
							AudioCacheMap map = getCache(cacheFile);
							
							if(map != null)
							{
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
	
								// The loaded map takes in the current map's entries through its
								// mergeFrom, and then that loaded object, not the old one, becomes
								// cacheMap.
								if(map != cacheMap && cacheMap != null)
								{ map.mergeFrom(cacheMap); }
								
								//Place in our map as current
								cacheMap = map;
								
								// Registers the merged map under the current file name; putCache
								// ignores this when currentFile is empty.
								putCache(currentFile, cacheMap);
	
								//Delete the source file
								File file = getFileStreamPath(cacheFile);
								final String filePath = file.getAbsolutePath();
								
								if(file.exists())
								{
									// Deletion runs through FileDeleter with a callback that
									// ignores the result, so a failed delete is not reported.
									FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
										@Override
										public void onResult(boolean success) { } });
									
									fileDeleter.execute(new String[] { filePath });
								}

								// Leaves a notfound_ flag for the source file in the
								// AudioCacheService preferences, the same flag a merge-mode
								// FILE_NOT_FOUND result leaves.
								markNotFound(AudioCacheService.this, cacheFile);

								if(cacheFile != null && cacheFile.length() > 0 && cacheMaps != null)
								{
									// Drops the source name from the table, so the merged map is
									// reachable only under currentFile.
									cacheMaps.remove(cacheFile);
								}
								
								// Stamping a change makes the merged data count as unsaved, so the
								// next saveIfChanged writes it to currentFile.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(cacheFile);
								return;
							}
						}

					}
					else
					{
						// The current file's result takes in the entries made while it loaded. The
						// file being loaded for a LOAD_CACHE intent becomes current as it is. Any
						// other result is stale and dropped.
						if(cacheFile.equals(currentFile) || cacheFile.equals(loadingFile))
						{ 
							// switchCache looks the map up in the table by this name and makes it
							// the map of currentFile.
							switchCache(cacheFile, cacheFile.equals(currentFile));
							
							// Clearing a queued request for this same file keeps the saver
							// receiver from loading it again once a save ends.
							if(cacheFile.equals(nextLoadFile))
							{ nextLoadFile = ""; }
							
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFile);
							// Cleared only after the broadcast; from here loadFile accepts a new
							// request for this name.
							loadingFile = "";
						}
					}
				}
			}
			else if("fine.radio.dancehall.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String cacheFile = intent.getStringExtra(FILENAME_EXTRA);
				
				// A cancel for any file but loadingFile is stale and dropped.
				if(cacheFile != null && cacheFile.equals(loadingFile))
				{ 
					broadcastCancelled(cacheFile);
					loadingFile = ""; 
				}
			}
			else if("fine.radio.dancehall.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String cacheFile = intent.getStringExtra(FILENAME_EXTRA);
				boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);

				// Errors of merge-mode loads are dropped without any broadcast; other errors count
				// only when they name loadingFile.
				if(!mergeAndDelete && cacheFile != null && cacheFile.equals(loadingFile))
				{ 
					broadcastError();
					loadingFile = ""; 
				}
			}
			else if("fine.radio.dancehall.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String cacheFile = intent.getStringExtra(FILENAME_EXTRA);
				boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
				
				// A missing source file in merge mode has nothing to merge, so it is flagged like
				// a merged one and the normal load in flight is left untouched.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, cacheFile);
				}
				else if(cacheFile != null && cacheFile.equals(loadingFile))
				{ 
					broadcastError();
					loadingFile = ""; 
				}
			}
		}
	}

	/**
	 * Downloader results. AUDIO_CACHE_FILENAME_EXTRA names the cache that was current when the
	 * download started. If that is still currentFile the event belongs to this map; otherwise the
	 * event applies only where the current map also holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent in)
		{
			String action = in.getAction();
			String cacheFile = in.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
			// For example, a download started while a.cache was current and finishing after a
			// switch to b.cache gives false here, so its completion is sent to the updater for
			// a.cache below.
			boolean audioCacheReceived = cacheFile != null && cacheFile.equals(currentFile);
			
			if("fine.radio.dancehall.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = in.getStringExtra("fine.radio.dancehall.extra.FROM_URI");
				
				if(uri != null && uri.length() > 0 && (audioCacheReceived || cacheMap.contains(uri)))
				{
					String filePath = in.getStringExtra("fine.radio.dancehall.extra.TO_PATH");
						
					cacheMap.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADING);
					// A DOWNLOADING broadcast marks the URI pending without raising
					// activeDownloads, so its later result may lower a count it never raised; the
					// clamp to 0 below absorbs that.
					addPendingDownload(uri);
					broadcastDownloading(uri, filePath);
				}
			}
			
			if("fine.radio.dancehall.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = in.getStringExtra("fine.radio.dancehall.extra.FROM_URI");
				
				if(uri != null && uri.length() > 0)
				{
					if(audioCacheReceived || cacheMap.contains(uri))
					{
						String filePath = in.getStringExtra("fine.radio.dancehall.extra.TO_PATH");
						cacheMap.setDownloaded(uri, true);
						cacheMap.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);
						
						boolean autoplay = in.getBooleanExtra("fine.radio.dancehall.extra.AUTOPLAY", false);
						PendingIntent playIntent;
						
						// With autoplay set, the PendingIntent supplied by the requester is fired
						// once the file is on disk; a cancelled PendingIntent is ignored.
						if(autoplay)
						{
							playIntent = in.getParcelableExtra("fine.radio.dancehall.extra.AUTOPLAY_INTENT");
							
							if(playIntent != null)
							{
								try
								{ playIntent.send(); }
								catch(PendingIntent.CanceledException e)
								{
									//The autoplay target is gone; nothing to play.
								}
							}
						}
						
						// Read before the removal below, which would otherwise make isPending
						// false.
						boolean hadPendingDownload = isPending(uri);
						
						if(pendingDownloads != null)
						{
							//Remove pending download
							pendingDownloads.remove(uri);
							
							if(pendingDownloads.isEmpty())
							{ pendingDownloads = null; }
						}

						//Broadcast result
						broadcastDownloaded(uri, filePath);
						
						// Example: with two downloads running, the count goes from 2 to 1 and the
						// service stays in the foreground. The next one takes it to 0, which saves
						// changed data and then removes the notification with
						// stopForeground(true).
						if(audioCacheReceived || hadPendingDownload)
						{
							//Done processing
							//Decrement activeDownloads,
							activeDownloads--;
							
							// A count already at 0 would go to -1 here; resetting it to 0 keeps
							// the next startDownload counting from zero.
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								// Starts one save for the whole batch, when the last active
								// download ends, rather than one save per file.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					//Only proceed if this file isn't the current cache in memory.
					if(!audioCacheReceived)
					{
						String filePath = in.getStringExtra("fine.radio.dancehall.extra.TO_PATH");

						// The updater needs the cache file, the URI and the path; if any one is
						// missing or empty, nothing is sent.
						if(cacheFile != null && !cacheFile.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty())
						{
							//Ask the updater to mark the item as downloaded in the requesting cache.
							Intent callIntent = new Intent("fine.radio.dancehall.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							//Supply all data present
							if(in != null)
							{ callIntent.putExtras(in.getExtras()); }
							
							//Required keys
							callIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, cacheFile);
							callIntent.putExtra("fine.radio.dancehall.extra.KEY", uri);
							callIntent.putExtra("fine.radio.dancehall.extra.PATH", filePath);
							// ContextCompat uses startForegroundService on Android 8.0 and later,
							// and startService below it.
							ContextCompat.startForegroundService(AudioCacheService.this, callIntent);
						}
					}
				}
			}
			else if("fine.radio.dancehall.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = in.getStringExtra("fine.radio.dancehall.extra.FROM_URI");
				
				if(uri != null && uri.length() > 0 && (audioCacheReceived || cacheMap.contains(uri)))
				{
					long progress = in.getLongExtra("fine.radio.dancehall.extra.PROGRESS_BYTES", 0L);
					long total = in.getLongExtra("fine.radio.dancehall.extra.TOTAL_BYTES", 0L);
					String filePath = in.getStringExtra("fine.radio.dancehall.extra.TO_PATH");
					String fileName = "";
					
					if(filePath != null)
					{
						fileName = filePath;

						// Keeps only the last path segment: /data/files/song.mp3 gives song.mp3. A
						// path with only backslashes is cut at the last one, and a path with
						// neither stays whole.
						int slash = filePath.lastIndexOf('/');
						
						if(slash < 0)
						{ slash = filePath.lastIndexOf('\\'); }
						
						if(slash >= 0)
						{ fileName = fileName.substring(slash + 1); }
					}

					// The shared builder keeps this text and progress for later builds until
					// another caller overwrites them.
					Notification note = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)total, (int)progress, false).build();
					// Uses the same id as startForeground, so progress updates the foreground
					// notification in place instead of adding one.
					notificationManager.notify(R.id.audio_download_notification, note);
				}				
			}
			else if("fine.radio.dancehall.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = in.getStringExtra("fine.radio.dancehall.extra.FROM_URI");
				
				if(uri != null && uri.length() > 0 && (audioCacheReceived || cacheMap.contains(uri)))
				{
					cacheMap.setStatus(uri, CacheItem.DownloadStatus.CANCELLED);
					
					// A result for the current cache lowers the count even if its URI is not in
					// the pending set.
					boolean hadPendingDownload = audioCacheReceived || isPending(uri);

					if(hadPendingDownload)
					{ 
						if(pendingDownloads != null)
						{
							//Remove pending download
							pendingDownloads.remove(uri);
							
							if(pendingDownloads.isEmpty())
							{ pendingDownloads = null; }
						}
						
						//Done processing
						//Decrement activeDownloads,
						activeDownloads--;
						
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}				
			}
			else if(FILE_DOWNLOAD_ERROR_ACTION.equals(action))
			{
				String uri = in.getStringExtra("fine.radio.dancehall.extra.FROM_URI");
				
				if(uri != null && uri.length() > 0 && (audioCacheReceived || cacheMap.contains(uri)))
				{
					cacheMap.setStatus(uri, CacheItem.DownloadStatus.ERROR);
					
					String errorMessage = in.getStringExtra("fine.radio.dancehall.extra.ERROR_MESSAGE");
					
					if(errorMessage != null && errorMessage.length() > 0)
					{
						// With a message, the error goes out under AUDIO_CACHE_ERROR_ACTION
						// carrying the message text in the FILE extra; broadcastErrorFor puts the
						// text in ERROR_MESSAGE instead.
						Intent local = new Intent();
						local.setAction(AudioCacheService.AUDIO_CACHE_ERROR_ACTION);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						local.putExtra("fine.radio.dancehall.extra.FILE", errorMessage);
						broadcaster.sendBroadcast(local);
					}
					else //Broadcast generic error message
					{ broadcastError(); }
					
					boolean hadPendingDownload = audioCacheReceived || isPending(uri);
					
					if(hadPendingDownload)
					{ 
						if(pendingDownloads != null)
						{
							//Remove pending download
							pendingDownloads.remove(uri);
							
							if(pendingDownloads.isEmpty())
							{ pendingDownloads = null; }
						}

						//Done processing
						//Decrement activeDownloads,
						activeDownloads--;
						
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Results of AudioCacheUpdater for downloads marked in a cache other than the current one.
	 * Only SAVED leads to a broadcast; CANCELLED and ERROR just release the pending entry and the
	 * count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
					
			if("fine.radio.dancehall.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("fine.radio.dancehall.extra.KEY");
				
				if(uri != null && uri.length() > 0)
				{
					String filePath = intent.getStringExtra("fine.radio.dancehall.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("fine.radio.dancehall.extra.AUTOPLAY", false);
					PendingIntent playIntent;

					if(autoplay)
					{
						playIntent = intent.getParcelableExtra("fine.radio.dancehall.extra.AUTOPLAY_INTENT");

						if(playIntent != null)
						{
							try
							{ playIntent.send(); }
							catch(PendingIntent.CanceledException e)
							{
								//The autoplay target is gone; nothing to play.
							}
						}
					}
					
					// Read before removal. DOWNLOADED is broadcast either way, but the count is
					// lowered only for a URI that is still pending.
					boolean pendingDownload = isPending(uri);
					//Broadcast result
					broadcastDownloaded(uri, filePath);
					
					if(pendingDownload)
					{
						if(pendingDownloads != null)
						{
							//Remove pending download
							pendingDownloads.remove(uri);
							
							if(pendingDownloads.isEmpty())
							{ pendingDownloads = null; }
						}

						//Done processing
						//Decrement activeDownloads,
						activeDownloads--;
						
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("fine.radio.dancehall.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("fine.radio.dancehall.extra.KEY");
				
				// Without a pending entry the result changes nothing, and nothing is broadcast.
				if(uri != null && uri.length() > 0 && isPending(uri))
				{ 
					if(pendingDownloads != null)
					{
						//Remove pending download
						pendingDownloads.remove(uri);
						
						if(pendingDownloads.isEmpty())
						{ pendingDownloads = null; }
					}

					//Done processing
					//Decrement activeDownloads,
					activeDownloads--;
					
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("fine.radio.dancehall.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("fine.radio.dancehall.extra.KEY");
				
				if(uri != null && uri.length() > 0 && isPending(uri))
				{ 
					if(pendingDownloads != null)
					{
						//Remove pending download
						pendingDownloads.remove(uri);
						
						if(pendingDownloads.isEmpty())
						{ pendingDownloads = null; }
					}

					//Done processing
					//Decrement activeDownloads,
					activeDownloads--;
					
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Null-safe on both the set and the URI: false when either is null.
	 */
	final boolean isPending(String uri)
	{ return pendingDownloads != null && uri != null && pendingDownloads.contains(uri); }
	
	/**
	 * The table is static, so it outlives each service instance and is shared by every instance in
	 * the process; onDestroy does not clear it. An empty or null name is ignored, and a null map
	 * removes the name's entry, which keeps null out of the ConcurrentHashMap, since it rejects
	 * null.
	 */
	public static void putCache(String cacheFile, AudioCacheMap map)
	{	
		if(cacheFile != null && cacheFile.length() > 0)
		{
			if(cacheMaps == null)
			{ cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>(); }
			
			if(map != null)
			{ cacheMaps.put(cacheFile, map); }
			else //Delete record associated with cacheFile
			{ cacheMaps.remove(cacheFile); }
		}
	}

	/**
	 * Returns null for an empty name, before the table exists, or when the name has no map.
	 */
	public static AudioCacheMap getCache(String cacheFile)
	{
		if(cacheFile != null && cacheFile.length() > 0 && cacheMaps != null)
		{ return cacheMaps.get(cacheFile); }
		
		return null;
	}
	
	/**
	 * Writes notfound_<name> as true, for example notfound_songs.cache, in the private preferences
	 * file AudioCacheService; apply writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String cacheFile)
	{
		if(cacheFile != null && cacheFile.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				
				if(editor != null)
				{
					editor.putBoolean("notfound_" + cacheFile, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Created on the first putCache; null until then, which getCache treats as empty.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Extra that FileDownloader carries from start to result, naming the cache that was current at
	 * the start; the downloader receiver compares it with currentFile and forwards it to the
	 * updater.
	 */
	private static final String AUDIO_CACHE_FILENAME_EXTRA = "fine.radio.dancehall.extra.AUDIO_CACHE_FILENAME";
	
	public static final String AUDIO_CACHE_MANAGER_NOTIFICATION_CHANNEL = "audio_cache";
	
	/**
	 * Start actions handled in onStartCommand; SET_ITEM is accepted and does nothing.
	 */
	public static final String AUDIO_CACHE_SAVE_CACHE_ACTION = "fine.radio.dancehall.AudioCache.action.SAVE_CACHE";
	public static final String AUDIO_CACHE_LOAD_CACHE_ACTION = "fine.radio.dancehall.AudioCache.action.LOAD_CACHE";
	public static final String AUDIO_CACHE_SET_ITEM_ACTION = "fine.radio.dancehall.AudioCache.action.SET_ITEM";
	public static final String AUDIO_CACHE_DOWNLOAD_ACTION = "fine.radio.dancehall.AudioCache.action.DOWNLOAD";
	public static final String AUDIO_CACHE_DELETE_ACTION = "fine.radio.dancehall.AudioCache.action.DELETE";
	
	public AudioCacheService() 
	{ super(); }
	
	/**
	 * Name of the cache that cacheMap belongs to. Empty means none, in which case saves and table
	 * updates under it are skipped.
	 */
	String currentFile = "";
	/**
	 * Name of the save in flight, empty when none. It is null until onCreate registers the saver
	 * receiver, which the equals checks tolerate.
	 */
	private String savingFile;
	/**
	 * Name of the normal load in flight. A loadFile for another name replaces it, after which the
	 * earlier load's result is dropped unless it names currentFile.
	 */
	private String loadingFile;
	/**
	 * A load to start once the save in flight ends with any result; empty means none.
	 */
	private String nextLoadFile = "";

	/**
	 * Puts the map in the table under the file name, records savingFile and starts AudioCacheSaver
	 * with only the name. A request for the file already being saved is ignored until a saver
	 * result clears savingFile; a request for another file replaces savingFile.
	 */
	private void startSaver(String cacheFile, AudioCacheMap map)
	{
		if(cacheFile != null && cacheFile.length() > 0 && map != null)
		{
			if(!cacheFile.equals(savingFile))
			{
				Intent  intent = new Intent(this, AudioCacheSaver.class);
				
				//put in cache
				putCache(cacheFile, map);
				
				intent.putExtra(FILENAME_EXTRA, cacheFile);
				
				savingFile = cacheFile;
				
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}
	
	/**
	 * Receives each status change after the local broadcast, when set.
	 */
	private AudioCacheManager.CacheStatusListener externalListener;
	
	/**
	 * Saves the current cache only when a change is newer than the last successful save; with an
	 * empty currentFile, startSaver does nothing.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			startSaver(currentFile, cacheMap);
		}
	}
	
	private boolean hasUnsavedChanges()
	{ return lastChangeTime > lastSaveTime; }
	
	/**
	 * Each helper sends on LocalBroadcastManager with CATEGORY_DEFAULT, so a receiver's filter
	 * must also list that category to match.
	 */
	final void broadcastSaved(String cacheFile)
	{
		Intent local = new Intent();
		local.setAction(AudioCacheService.AUDIO_CACHE_SAVED_ACTION);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(FILENAME_EXTRA, cacheFile);
		broadcaster.sendBroadcast(local);
	}
	
	final void broadcastLoaded(String cacheFile)
	{
		Intent local = new Intent();
		local.setAction(AudioCacheService.AUDIO_CACHE_LOADED_ACTION);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(FILENAME_EXTRA, cacheFile);
		broadcaster.sendBroadcast(local);
	}
	
	final void broadcastCancelled(String cacheFile)
	{
		Intent local = new Intent();
		local.setAction(AudioCacheService.AUDIO_CACHE_CANCELLED_ACTION);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(FILENAME_EXTRA, cacheFile);
		broadcaster.sendBroadcast(local);
	}
	
	/**
	 * An empty FILE extra marks the generic error, which carries no file name or message.
	 */
	final void broadcastError()
	{
		Intent local = new Intent();
		local.setAction(AudioCacheService.AUDIO_CACHE_ERROR_ACTION);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("fine.radio.dancehall.extra.FILE", "");
		broadcaster.sendBroadcast(local);
	}
	
	/**
	 * Used for delete failures, with the message built from the unable_to_delete_file string and
	 * the path.
	 */
	final void broadcastErrorFor(String file, String message)
	{
		Intent local = new Intent();
		local.setAction(AudioCacheService.AUDIO_CACHE_ERROR_ACTION);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("fine.radio.dancehall.extra.ERROR_MESSAGE", message);
		local.putExtra("fine.radio.dancehall.extra.FILE", file);
		broadcaster.sendBroadcast(local);
	}
	
	final void broadcastDownloading(String uri, String filePath)
	{
		Intent local = new Intent();
		local.setAction(AudioCacheService.AUDIO_CACHE_DOWNLOADING_ACTION);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("fine.radio.dancehall.extra.FROM_URI", uri);
		local.putExtra("fine.radio.dancehall.extra.TO_PATH", filePath);
		broadcaster.sendBroadcast(local);
	}
	
	final void broadcastDownloaded(String uri, String filePath)
	{
		Intent local = new Intent();
		local.setAction(AudioCacheService.AUDIO_CACHE_DOWNLOADED_ACTION);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("fine.radio.dancehall.extra.FROM_URI", uri);
		local.putExtra("fine.radio.dancehall.extra.TO_PATH", filePath);
		broadcaster.sendBroadcast(local);
	}
	
	final void broadcastDeleted(String uri, String filePath)
	{
		Intent local = new Intent();
		local.setAction(AudioCacheService.AUDIO_CACHE_DELETED_ACTION);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("fine.radio.dancehall.extra.FROM_URI", uri);
		local.putExtra("fine.radio.dancehall.extra.TO_PATH", filePath);
		broadcaster.sendBroadcast(local);
	}
	
	/**
	 * Built once and reused by startDownload and the progress handler. It posts to the audio_cache
	 * channel, is ongoing, and alerts only once, so progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			Context appContext = getApplicationContext();
			
			notificationBuilder = new NotificationCompat.Builder(appContext, AUDIO_CACHE_MANAGER_NOTIFICATION_CHANNEL)
	    					.setContentTitle(getString(R.string.status_downloading))
	    					.setCategory(NotificationCompat.CATEGORY_SERVICE)
	    					.setSmallIcon(android.R.drawable.stat_sys_download)
	    					.setTicker("")
	    					.setOnlyAlertOnce(true)
	    					.setOngoing(true)
	    					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * ArraySet keeps one copy of a URI added twice, so a single removal releases it.
	 */
	private void addPendingDownload(String uri)
	{
		if(pendingDownloads == null)
		{ pendingDownloads = new ArraySet<String>(); }
		
		pendingDownloads.add(uri);
	}
	
	/**
	 * Set in onCreate; every receiver and every broadcast of this service goes through this
	 * in-process bus.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * Binding hands back this instance through LocalBinder, for clients in the same process.
	 */
	@Override
	public IBinder onBind(Intent arg0) 
	{ return new LocalBinder<AudioCacheService>(this); }
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Android 8.0 and later require a channel; this one has low importance, is hidden on
			// the lock screen, and uses no lights or vibration.
			NotificationChannel notificationChannel = new NotificationChannel(AUDIO_CACHE_MANAGER_NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);				
			//Disable badges for background service
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		//We have just been created or restored.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{ cacheMap = new AudioCacheMap(deleteListener); }

		//Set listeners
		cacheMap.statusListener = statusListener;
		
		//Configure receivers.
		//Downloader receiver
		if(downloaderReceiver == null)
		{
			// Registered on the local bus only, so only broadcasts sent through
			// LocalBroadcastManager reach these receivers.
			IntentFilter fileIntent = new IntentFilter("fine.radio.dancehall.FileDownloader.broadcast.DOWNLOADED");
			fileIntent.addAction("fine.radio.dancehall.FileDownloader.broadcast.DOWNLOADING");
			fileIntent.addAction("fine.radio.dancehall.FileDownloader.broadcast.PROGRESS");
			fileIntent.addAction("fine.radio.dancehall.FileDownloader.broadcast.CANCELLED");
			fileIntent.addAction(FILE_DOWNLOAD_ERROR_ACTION);
			fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();

			broadcaster.registerReceiver(downloaderReceiver, fileIntent);
		}
		
		//Cache saver receiver
		if(saverReceiver == null)
		{
			IntentFilter saverIntent = new IntentFilter("fine.radio.dancehall.AudioCacheSaver.broadcast.SAVED");
			saverIntent.addAction("fine.radio.dancehall.AudioCacheSaver.broadcast.CANCELLED");
			saverIntent.addAction("fine.radio.dancehall.AudioCacheSaver.broadcast.ERROR");
			saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			broadcaster.registerReceiver(saverReceiver, saverIntent);
			// Resetting here turns the initial null into empty, which every check treats as no
			// save in flight.
			savingFile = "";
		}

		//Cache loader receiver
		if(loaderReceiver == null)
		{
			IntentFilter loaderIntent = new IntentFilter("fine.radio.dancehall.AudioCacheLoader.broadcast.LOADED");
			loaderIntent.addAction("fine.radio.dancehall.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntent.addAction("fine.radio.dancehall.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntent.addAction("fine.radio.dancehall.AudioCacheLoader.broadcast.ERROR");
			loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
			loaderReceiver = new AudioCacheLoaderReceiver();

			broadcaster.registerReceiver(loaderReceiver, loaderIntent);
			loadingFile = "";
		}

		//Updater receiver
		if(updaterReceiver == null)
		{
			IntentFilter updaterIntent = new IntentFilter("fine.radio.dancehall.AudioCacheUpdater.broadcast.SAVED");
			updaterIntent.addAction("fine.radio.dancehall.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntent.addAction("fine.radio.dancehall.AudioCacheUpdater.broadcast.ERROR");
			updaterIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			
			broadcaster.registerReceiver(updaterReceiver, updaterIntent);
		}
	}
	
	/**
	 * AudioCacheMap reports file deletions here: success becomes a DELETED broadcast, and failure
	 * an error naming the path.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() 
	{
		@Override
		public void onDeleteResult(String from, String path, boolean success)
		{
			if(success)
			{ broadcastDeleted(from, path); }
			else
			{ broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path)); }
		}
	};
	
	/**
	 * The map of currentFile. It is null after onDestroy, which the interface methods below check
	 * for.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	
	/**
	 * Every reported status change stamps lastChangeTime so it counts as unsaved. It then goes out
	 * as STATUS_CHANGE, with the enum name in the STATUS extra and the URI in FILE, and finally to
	 * externalListener.
	 */
	private AudioCacheManager.CacheStatusListener statusListener = new AudioCacheManager.CacheStatusListener() 
	{
		@Override
		public void onStatusChanged(String uri, CacheItem.DownloadStatus status)
		{ 
			lastChangeTime = System.currentTimeMillis();
			
			//A change of download status has occurred
			//Broadcast status change
			Intent broadcast = new Intent();
			broadcast.setAction(AudioCacheService.AUDIO_CACHE_STATUS_CHANGE_ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(AudioCacheService.AUDIO_CACHE_STATUS_EXTRA, status.name());
			broadcast.putExtra("fine.radio.dancehall.extra.FILE", uri);
			broadcaster.sendBroadcast(broadcast);
			
			if(externalListener != null)
			{ externalListener.onStatusChanged(uri, status); }
		}
	};
	
	/**
	 * Dispatches on the intent's action. Every branch returns START_NOT_STICKY, so if the process
	 * is killed the system does not restart the service until a new start request arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if(action.equals(AudioCacheService.AUDIO_CACHE_MANAGER_START_ACTION))
		{
			//Do nothing! The constructor and OnCreate will handle all inits.
		}
		else if(action.equals(AUDIO_CACHE_SAVE_CACHE_ACTION))
		{
			String cacheFile = intent.getStringExtra(FILENAME_EXTRA);
			
			//Ensure that we have a filename.
			if((cacheFile == null || cacheFile.length() == 0) && currentFile != null && currentFile.length() > 0)
			{ cacheFile = currentFile; }
			
			// ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
			// one.
			if(intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false))
			{ 
				if(hasUnsavedChanges())
				{ saveToCache(cacheFile); } 
			}
			else
			{ saveToCache(cacheFile); } 
		}
		else if(action.equals(AUDIO_CACHE_LOAD_CACHE_ACTION))
		{
			String cacheFile = intent.getStringExtra(FILENAME_EXTRA);
			
			//Ensure that we have a filename.
			if((cacheFile == null || cacheFile.length() == 0) && currentFile != null && currentFile.length() > 0)
			{ cacheFile = currentFile; }
			
			// loadFile also ignores an empty name and a name that is already loading.
			loadFile(cacheFile);
		}
		else if(action.equals(AUDIO_CACHE_SET_ITEM_ACTION))
		{
			//Not handled.
		}
		else if(action.equals(AUDIO_CACHE_DOWNLOAD_ACTION))
		{
			String downloadUri = intent.getStringExtra("fine.radio.dancehall.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("fine.radio.dancehall.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("fine.radio.dancehall.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("fine.radio.dancehall.extra.AUTOPLAY_INTENT");

			// The start intent's overwrite, autoplay and autoplay target pass straight to
			// startDownload; its boolean result is not reported back.
			startDownload(downloadUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals(AUDIO_CACHE_DELETE_ACTION))
		{
			String downloadUri = intent.getStringExtra("fine.radio.dancehall.extra.FROM_URI");
			deleteCache(downloadUri);
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers go first, so the save started below runs without this instance seeing its
		// result. savingFile is reset along the way, so saveIfChanged is not blocked by a save
		// still marked in flight.
		if(downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if(loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if(updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		//If there are unsaved changes, save before leaving.
		saveIfChanged();
		
		// The listeners are detached because the map can stay in the static table after this
		// instance is gone.
		if(cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;

		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{ super.onTaskRemoved(rootIntent); }
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		//Returning true requests onRebind() when clients bind again later.
		return true;
	}
	
	/**
	 * Saves cacheMap under any given file name, not only currentFile.
	 */
	final void saveToCache(String cacheFile)
	{ startSaver(cacheFile, cacheMap); }

	/**
	 * Starts AudioCacheLoader with plain startService and records the name in loadingFile. A
	 * request for the name already loading is ignored, and an empty name does nothing.
	 */
	final void loadFile(String cacheFile)
	{
		if(cacheFile != null && cacheFile.length() > 0)
		{
			if(!cacheFile.equals(loadingFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(FILENAME_EXTRA, cacheFile);
				loadingFile = cacheFile;
				startService(intent);
				if(cacheFile.equals(nextLoadFile))
				{ nextLoadFile = ""; }
			}
		}
	}
	
	/**
	 * Makes toFile current. A table entry is reused and takes this service's listeners; without
	 * one, an empty map is put in the table and a load of toFile is requested. With loadable true,
	 * the table map merges in the entries of the map that was current.
	 */
	final void switchCache(String toFile, boolean loadable)
	{
		//Use the shared static map for this file if there is one
		AudioCacheMap map = getCache(toFile);
			
		if(map == null)
		{ 
			cacheMap = new AudioCacheMap(deleteListener); 
			cacheMap.statusListener = statusListener;
			putCache(toFile, cacheMap);
			
			loadFile(toFile);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;

			if(loadable && cacheMap != null && map != cacheMap)
			{ map.mergeFrom(cacheMap); }
			
			cacheMap = map;
			// A load still running for another file no longer becomes current when it ends.
			if(!toFile.equals(loadingFile))
			{ loadingFile = ""; }
		}
		
		currentFile = toFile;
	}

	/**
	 * The named cache stops reporting to this service; its map stays in the table for a save.
	 */
	final void closeCache(String cacheFile)
	{
		// Without a table entry there is nothing to detach.
		AudioCacheMap map = getCache(cacheFile);
		if(map != null)
		{ map.statusListener = null; map.deleteListener = null; }
	}

	/**
	 * The file system path of a cached file's path or file URI.
	 */
	final String getLocalPath(String path)
	{ return android.net.Uri.parse(path).getPath(); }

	/**
	 * Returns true when the URI is already pending, already on disk or handed to FileDownloader;
	 * false with no map, an empty URI or no network connection. The pending check comes first, so
	 * a repeat request starts no second download.
	 */
	public boolean startDownload(String downloadUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{ 
		if(isPending(downloadUri))
		{ return true; }
		else
		{
			if(cacheMap != null && downloadUri != null && downloadUri.length() > 0)
			{
				// An item marked downloaded whose file is gone falls through to a fresh download;
				// overwrite skips this check entirely.
				if(!overwrite && cacheMap.isDownloaded(downloadUri))
				{ 
					String filePath = cacheMap.getFilePath(downloadUri);
					File downloadFile = new File(filePath);
				   
					if(downloadFile.exists())
					{ 
						// The file is there: the status goes to READY and ALREADY_IN_CACHE is
						// broadcast, with no download and no change to the count.
						cacheMap.setStatus(downloadUri, CacheItem.DownloadStatus.READY);
						
						Intent broadcast = new Intent();
						broadcast.setAction(AUDIO_CACHE_ALREADY_DOWNLOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("fine.radio.dancehall.extra.FROM_URI", downloadUri);
						broadcast.putExtra("fine.radio.dancehall.extra.TO_PATH", filePath);
						broadcaster.sendBroadcast(broadcast);
						
						return true;
					}
				}
				
				if(NetworkChecker.isConnected())
				{
					cacheMap.setStatus(downloadUri, CacheItem.DownloadStatus.QUEUED);
					
					//Ensure that storage directory exists
					File storageDir = new File(cacheMap.getDirectory());
					// mkdirs returns false when the directory already exists; the result is not
					// checked.
					storageDir.mkdirs();
					// The path is recorded on the item before the intent reads it back with
					// getFilePath.
					String filePath = cacheMap.makeFilePath(downloadUri);
					cacheMap.setPath(downloadUri, filePath);
					Intent start = new Intent(this, FileDownloader.class);
					start.putExtra("fine.radio.dancehall.extra.FROM_URI", downloadUri);
					start.putExtra("fine.radio.dancehall.extra.TO_PATH", cacheMap.getFilePath(downloadUri));
					start.putExtra("fine.radio.dancehall.extra.ACCEPT_HEADER", "audio/*");
					start.putExtra("fine.radio.dancehall.extra.AUTOPLAY", autoplay);
					// Tags the download with the cache that is current now, so its result can be
					// told apart after a switch to another cache.
					start.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);
					start.putExtra("fine.radio.dancehall.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoplayIntent != null)
					{ start.putExtra("fine.radio.dancehall.extra.AUTOPLAY_INTENT", autoplayIntent); }
					start.putExtra("fine.radio.dancehall.extra.OVERWRITE", false);
					ArrayList<String> unacceptedTypes = new ArrayList<String>();
					unacceptedTypes.add("text/html");
					start.putStringArrayListExtra("fine.radio.dancehall.extra.UNACCEPTABLE_MIME_TYPES", unacceptedTypes);
					
					startService(start);
					// The count and the foreground notification go up only for a download handed
					// to FileDownloader. Completion broadcasts bring the count back down.
					Notification note = getNotificationBuilder().setContentText("").build();
					activeDownloads++;
					startForeground(R.id.audio_download_notification, note);

					// Added last; from here a repeat request for this URI returns true at the top
					// without a second download.
					addPendingDownload(downloadUri);
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns false with no map, an empty URI, no network connection, or an item not marked
	 * downloaded. Otherwise it returns true, whether the delete was started, the file was already
	 * gone, or the recorded path was empty.
	 */
	public boolean deleteCache(String downloadUri)
	{
		if(cacheMap != null && downloadUri != null && downloadUri.length() > 0)
		{
			if(NetworkChecker.isConnected())
			{
				if(cacheMap.isDownloaded(downloadUri))
				{
					final String fileName = downloadUri;
					final String filePath = cacheMap.getFilePath(downloadUri);
					
					if(filePath != null && filePath.length() > 0)
					{
						File downloadFile = new File(filePath);
					   
						if(downloadFile.exists())
						{ 
							// The callback reads the cacheMap field when it runs, so after a cache
							// switch it updates the map that is current then, not necessarily the
							// one the path came from.
							FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
								@Override
								public void onResult(boolean success) {
									if(success)
									{
										cacheMap.setDownloaded(fileName, false);
										cacheMap.setStatus(fileName, CacheItem.DownloadStatus.READY);
										broadcastDeleted(fileName, filePath);
									}
									else
									{ broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, filePath)); }
								} });
							fileDeleter.execute(new String[] { filePath });

							return true;
						}
						else
						{
							// The file is already gone, so the item is reset at once, without
							// FileDeleter or a DELETED broadcast.
							cacheMap.setDownloaded(fileName, false);
							cacheMap.setStatus(fileName, CacheItem.DownloadStatus.READY);
						}
					}

					//File not found, consider the case closed.
					return true;
				}
			}
		}
		
		return false;
	}
	
	//Interface through
	public CacheItem getItem(String key)
	{ 
		// The interface methods below forward to cacheMap and fall back to an empty item, false or
		// an empty path once onDestroy has cleared it.
		if(cacheMap != null)
		{ return cacheMap.getItem(key); }
		
		return CacheItem.empty();
	}
	
	public void setStatus(String key, CacheItem.DownloadStatus status)
	{
		if(cacheMap != null)
		{ cacheMap.setStatus(key, status); }
	}
	 
	public boolean hasEntry(String key)
	{
		if(cacheMap != null)
		{ return cacheMap.contains(key); }
		
		return false;
	}
	
	/**
	 * Plain download: no overwrite and no autoplay.
	 */
	public boolean download(String downloadUri)
	{ return startDownload(downloadUri, false, false, null); }
	
	public boolean isDownloaded(String downloadUri)
	{
		if(cacheMap != null)
		{ return cacheMap.isDownloaded(downloadUri); }
		
		return false;
	}
	
	public String getFilePath(String downloadUri)
	{
		if(cacheMap != null)
		{ return cacheMap.getFilePath(downloadUri); }
		
		return "";
	}

	public void setDownloaded(String key, boolean downloaded)
	{
		if(cacheMap != null)
		{ cacheMap.setDownloaded(key, downloaded); }
	}
	
	public void setProgress(String key, int progress)
	{
		if(cacheMap != null)
		{ cacheMap.setProgress(key, progress); }
	}

	/**
	 * Actions for start intents and for broadcasts sent on the local bus by this service; START
	 * only makes sure the service is created.
	 */
	public static final String AUDIO_CACHE_MANAGER_START_ACTION = "fine.radio.dancehall.AudioCache.action.START";
	public static final String AUDIO_CACHE_STATUS_CHANGE_ACTION = "fine.radio.dancehall.AudioCache.broadcast.STATUS_CHANGE";
	public static final String AUDIO_CACHE_DOWNLOADING_ACTION = "fine.radio.dancehall.AudioCache.broadcast.DOWNLOADING";
	public static final String AUDIO_CACHE_ALREADY_DOWNLOADED_ACTION = "fine.radio.dancehall.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String AUDIO_CACHE_SAVED_ACTION = "fine.radio.dancehall.AudioCache.broadcast.SAVED";
	public static final String AUDIO_CACHE_LOADED_ACTION = "fine.radio.dancehall.AudioCache.broadcast.LOADED";
	public static final String AUDIO_CACHE_DELETED_ACTION = "fine.radio.dancehall.AudioCache.broadcast.DELETED";
	public static final String AUDIO_CACHE_DOWNLOADED_ACTION = "fine.radio.dancehall.AudioCache.broadcast.DOWNLOADED";
	public static final String AUDIO_CACHE_CANCELLED_ACTION = "fine.radio.dancehall.AudioCache.broadcast.CANCELLED";
	public static final String AUDIO_CACHE_ERROR_ACTION = "fine.radio.dancehall.AudioCache.broadcast.ERROR";
	/**
	 * The downloader's own error action, used both by the downloader filter in onCreate and by the
	 * receiver.
	 */
	public static final String FILE_DOWNLOAD_ERROR_ACTION = "fine.radio.dancehall.FileDownloader.broadcast.ERROR";

	public static final String FILENAME_EXTRA = "fine.radio.dancehall.extra.FILENAME";
	public static final String ONLY_IF_CHANGED_EXTRA = "fine.radio.dancehall.extra.ONLY_IF_CHANGED";
	public static final String MERGE_AND_DELETE_EXTRA = "fine.radio.dancehall.extra.MERGE_AND_DELETE";
	/**
	 * Carries DownloadStatus.name(), so a receiver can rebuild the value with
	 * DownloadStatus.valueOf.
	 */
	public static final String AUDIO_CACHE_STATUS_EXTRA = "fine.radio.dancehall.extra.STATUS";
}
