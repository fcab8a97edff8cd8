/*
 * Runs playlist loading, expanding and saving one request at a time on the worker thread of an
 * IntentService, driven by the intents from createLoadIntent and createExpandIntent or by SAVE and
 * CANCEL actions. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the isExpanding
 * family, and results go out as local broadcasts. A successful load or expand stores its result in
 * the static sharedPlaylist, which a later expand uses as its template and a save writes out, so
 * an expand needs a prior load. Cancel requests skip the queue in onStartCommand and flag the
 * running loader or expander.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1597533097_52f345472f_PlaylistManager extends IntentService {

	/**
	 * Prefixes both the action names and the broadcast names; getActionPrefix returns it to other
	 * classes.
	 */
	private static final String ACTION_PREFIX = "com.MiraLor.cardib.latestsongs.allsongsoffline.Audioplayer_1597533097_52f345472f.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.";
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Extra entries
	// Input
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// Output
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	// Status
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onHandleIntent runs on the worker thread while onStartCommand and onDestroy
	 * run on the main thread and read or change these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand on a CANCEL intent, and read by the LOAD and EXPAND branches
	 * after their work.
	 */
	private volatile boolean cancelled;

	/**
	 * The singleton shared Playlist instance.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Creates the playlist service.
	 */
	public Audioplayer_1597533097_52f345472f_PlaylistManager() {
		super("Audioplayer_1597533097_52f345472f_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597533097_52f345472f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so an existing file is
		// read whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Builds an EXPAND request that appends the tracks in the four packaged string arrays to the
	 * shared playlist and then saves the result under filename.
	 */
	static Intent createExpandIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1597533097_52f345472f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The packaged tracks are added, and the expanded playlist is saved under filename.
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	// Loads a playlist synchronously.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// now is taken before open, so the time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A negative age means the stored timestamp lies in the future, which also
					// counts as stale; a maxAge of 0 or less skips this check.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						// AudioService learns of the new playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the current PlaylistStatus from SharedPreferences.
	 * @param context	A ContextWrapper
	 * @return			The current PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the file name and key used by storeStatus, or this reader sees only UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.MiraLor.cardib.latestsongs.allsongsoffline.Audioplayer_1597533097_52f345472f.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				// storeStatus writes the enum name(), which valueOf maps back; with no STATUS
				// entry the result stays UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * Returns the action prefix for this class.
	 * @return	The action prefix for this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the shared Playlist instance to the passed Playlist instance.
	 *
	 * @param playlist the Playlist instance to set
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}


	/**
	 * Writes playlist to filename through a PlaylistLoader and reports SAVED with a PLAYLIST_SAVED
	 * broadcast, or ERROR_SAVING with an error broadcast when the playlist or name is missing or
	 * the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing loader makes this writer the one that onStartCommand marks on a cancel;
			// onDestroy leaves it alone because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.write(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field for this service and persists the same value for static readers elsewhere;
	 * broadcastError reads the field, so callers update status before broadcasting.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.MiraLor.cardib.latestsongs.allsongsoffline.Audioplayer_1597533097_52f345472f.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}
	/**
	 * Returns the shared Playlist instance.
	 *
	 * @return the shared Playlist instance
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any save/load operations underway
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0, so the 24 hour default applies only to
				// intents without this extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);// Default to 24 hours
				if(filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel may arrive through onStartCommand while loadPlaylist runs, so the
					// flags are read after it returns and a cancel wins over a loaded playlist; a
					// cancelled expander left from an earlier expand also marks this load as
					// cancelled.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null) {
						// Send broadcast PLAYLIST_NOT_LOADED
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// status carries the reason set in loadPlaylist, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
					else {
						if(playlist != null) {
							// Send broadcast PLAYLIST_LOADED
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// can fetch it through getSharedPlaylist.
							sharedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Expanding needs a playlist already set by a LOAD request or by
				// setSharedPlaylist.
				if(sharedPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					playlistId = sharedPlaylist.id;
					// Expand contents by using contents as a templates for the given resource arrays
					int newFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int newTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int newDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int newTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one keeps the requested flag, and
					// savePlaylist then records ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
					}
					else if(sharedPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// The expander takes the shared playlist's id and name and copies its
							// title, category, description and type, so the built playlist keeps
							// that metadata and gains the packaged tracks.
							expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.name);
							if(expander != null) {
								String[] files = res.getStringArray(newFilesResId);
								String[] titles = res.getStringArray(newTitlesResId);
								String[] descriptions = res.getStringArray(newDescriptionsResId);
								String[] trackTypes = res.getStringArray(newTrackTypesResId);
								expander.title = sharedPlaylist.title;
								expander.category = sharedPlaylist.category;
								expander.description = sharedPlaylist.description;
								expander.type = sharedPlaylist.type;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build because onStartCommand may cancel the expander while
					// tracks are being added.
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							// Send broadcast PLAYLIST_EXPANDED
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// and savePlaylist then writes this same object.
							sharedPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
						if(saveAfterExpanding) {
							// Save the expanded playlist if requested
							savePlaylist(playlist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and treats a null shared playlist or a missing
				// filename as ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - onStartCommand sets the cancel flag
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while onHandleIntent is still busy; the queued CANCEL intent
		// itself does nothing.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// stopSelf asks the system to stop the service; onDestroy then marks any pending or
			// running load as cancelled unless a save is underway.
			stopSelf();
		}
		// super queues every intent, CANCEL included, for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}


}
