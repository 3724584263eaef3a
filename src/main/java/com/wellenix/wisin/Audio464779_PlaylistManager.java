package com.wellenix.wisin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously load playlist files and expand entries.
 *
 */
public class Audio464779_PlaylistManager extends IntentService {

    // Broadcasts that are sent with this service.

    /**
     * A new playlist has been loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

    /**
     * Failed to load a new playlist.
     * This implies that the current playlist is not updated.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A new list of track file paths and titles has been expanded.
     * This implies that there is a new playlist available.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    /**
     *
     * The current playlist has been saved to a file.
     */
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    /**
     *
     * Sent when loading, expanding or saving a playlist fails or is cancelled.
     */
    private static final String ACTION_ERROR = "broadcast.ERROR";

    // Intent actions that are handled by this service.

    /**
     * Load the specified playlist.
     * If it fails to load, this sends ACTION_PLAYLIST_NOT_LOADED.
     * If it loads successfully, this sends ACTION_PLAYLIST_LOADED.
     * If the loading is cancelled or no filename is given, this sends ACTION_ERROR.
     */
    static final String ACTION_LOAD = "action.LOAD";

    /**
     * Expand the track file paths and titles based on the contents of the current
     * playlist. If the expansion is cancelled, this sends ACTION_ERROR.
     * If the expansion fails, this sends ACTION_ERROR.
     * If the expansion succeeds, this sends ACTION_PLAYLIST_EXPANDED.
     * Send a CANCEL Intent to interrupt this.
     */
    static final String ACTION_EXPAND = "action.EXPAND";

    /**
     * Save the current playlist.
     * If the save fails, this sends ACTION_ERROR.
     * If the save succeeds, this sends ACTION_PLAYLIST_SAVED.
     */
    static final String ACTION_SAVE = "action.SAVE";

    /**
     * Cancel the current load or expand operation.
     */
    static final String ACTION_CANCEL = "action.CANCEL";

    // Extras that are used with this service's intents and broadcasts.

    /**
     * The filepath.
     */
    static final String EXTRA_FILENAME =
            Audio464779_PlaylistManager.EXTRA_PREFIX + "FILENAME";

    /**
     * If the playlist is older than this many milliseconds,
     * it is considered stale and is not used.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            Audio464779_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The identifier of the playlist.
     */
    static final String EXTRA_PLAYLIST_ID =
            Audio464779_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Boolean to attempt to save the playlist after expanding it.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            Audio464779_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * A String status code for the PlaylistStatus enum.
     */
    static final String EXTRA_STATUS =
            Audio464779_PlaylistManager.EXTRA_PREFIX + "STATUS";

    /**
     * A resource identifier for a string array containing this app's track file paths.
     * Order should be the same as the titles and descriptions resources.
     */
    static final String EXTRA_FILES_RES_ID =
            Audio464779_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * A resource identifier for a string array containing this app's track titles.
     * Order should be the same as the files and descriptions resources.
     */
    static final String EXTRA_TITLES_RES_ID =
            Audio464779_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * A resource identifier for a string array containing this app's track descriptions.
     * Order should be the same as the files and titles resources.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            Audio464779_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * A resource identifier for a string array containing this app's track type codes.
     * Order should be the same as the files, titles, and descriptions resources.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            Audio464779_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // These fields are for internal use only.
    private static final String EXTRA_PREFIX =
            "com.wellenix.wisin.PlaylistManager.extra.";
    /**
     * Also used as the preferences file name, so renaming it both changes every action string and
     * loses the stored status.
     */
    private static final String ACTION_PREFIX =
            "com.wellenix.wisin.Audio464779.PlaylistManager";
    private static final String PREF_NAME = Audio464779_PlaylistManager.ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    // The current status, which is also stored in the preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the IntentService worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save so that a CANCEL reaches the loader currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so the playlist outlives this service, which is destroyed whenever its intent queue
     * empties.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Create a new IntentService.
     */
    public Audio464779_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio464779_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist file.
     * @param context The context.
     * @param filename The name of the file.
     * @return Returns the intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component, so only this service receives it. The action becomes ACTION_PREFIX +
        // "." + "action.LOAD".
        Intent intent = new Intent(
                Audio464779_PlaylistManager.getActionPrefix() +
                        Audio464779_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio464779_PlaylistManager.class);
        intent.putExtra(Audio464779_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off. Without this extra, onHandleIntent uses
        // one day.
        intent.putExtra(Audio464779_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist file.
     * @param filename The name of the file.
     * @param maxAgeMillis Maximum age in milliseconds for considering a playlist fresh.
     * @return Returns the loaded playlist object.
     *         Returns null if it could not be loaded, was cancelled or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Try to load the file. If the file doesn't exist,
                // or cannot be loaded for some other reason,
                // this will throw an exception.
                long startLoadMillis = System.currentTimeMillis();
                // Start time is taken before the load, so the time spent loading does not count
                // toward the age.
                this.loader.readFile(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Check if the playlist is too old to use.
                    // If its age is negative, or greater than the
                    // maximum age, consider it stale.
                    long ageMillis = startLoadMillis - this.loader.savedTimeMillis;
                    // Only checked when maxAgeMillis > 0. With 86400000 (one day), a timestamp
                    // 90000000 ms old is stale, and so is a future timestamp, whose age is
                    // negative.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist loaded successfully.
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // Called before onHandleIntent makes this the current playlist.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Handle the case where the file does not exist.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for stale, missing, unreadable, failed or cancelled loads; the status tells them
        // apart.
        return playlist;
    }

    /**
     * Reads a PlaylistStatus from the app's preferences.
     * @param context The context.
     * @return Returns the PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences(Audio464779_PlaylistManager.PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio464779_PlaylistManager.PREF_STATUS)) {
            String code = prefs.getString(Audio464779_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // The stored string must match an enum constant name, or valueOf throws
            // IllegalArgumentException. Renaming a constant therefore affects values already
            // stored.
            status = PlaylistStatus.valueOf(code);
        }
        return status;
    }

    /**
     * Gets the action prefix, with the package name tacked on the front
     * and a dot at the end.
     * @return Returns the full action prefix.
     */
    public static String getActionPrefix() {
        // Actions are formed as this prefix plus the short name, for example
        // "...PlaylistManager.action.SAVE".
        return Audio464779_PlaylistManager.ACTION_PREFIX + '.';
    }

    /**
     * Sets the current playlist.
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio464779_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the current playlist to a file.
     * @param playlist The playlist.
     * @param filename The name of the file for saving.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Verify playlist and filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Status is set first because broadcastError sends the current status.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load; onDestroy does not cancel it while the status
        // is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }

        try {
            this.loader.writeFile(this, filename);

            // SAVED is set before the broadcast, so receivers reading the preferences see it.
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(Audio464779_PlaylistManager.getActionPrefix()
                    + Audio464779_PlaylistManager.ACTION_PLAYLIST_SAVED
            );
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(Audio464779_PlaylistManager.EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Stores a PlaylistStatus in the app's preferences and
     * save our copy of the variable.
     * @param status The PlaylistStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = this.getSharedPreferences(Audio464779_PlaylistManager.PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio464779_PlaylistManager.PREF_STATUS, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a local error broadcast, encoded with the current status.
     * @param filename The name of the file involved. May be null.
     * @param playlistId The identifier of the playlist involved. May be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Audio464779_PlaylistManager.getActionPrefix()
                + Audio464779_PlaylistManager.ACTION_ERROR
        );
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports this.status, so callers must call setStatus before this.
        savedIntent.putExtra(Audio464779_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            savedIntent.putExtra(Audio464779_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            savedIntent.putExtra(Audio464779_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Gets the current playlist.
     * @return Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio464779_PlaylistManager.currentPlaylist;
    }

    /**
     * Checks if a playlist is currently expanding.
     * @param context The context.
     * @return Returns true if a playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the preferences rather than the field, so it works without a running service
        // instance.
        PlaylistStatus status = Audio464779_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if a playlist is currently loading or expanding.
     * @param context The context.
     * @return Returns true if a playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio464779_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if a playlist is currently saving or expanding.
     * @param context The context.
     * @return Returns true if a playlist is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio464779_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * onCreate runs before any onHandleIntent call, so broadcastManager is set before any
     * broadcast is sent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get a broadcast-sender
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A load is cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ((Audio464779_PlaylistManager.getActionPrefix()
                + Audio464779_PlaylistManager.ACTION_LOAD).equals(action)) {
            // LOADING is stored even for a bad request; the check below overwrites it.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(Audio464779_PlaylistManager.EXTRA_FILENAME);
            // Missing extra means one day; createLoadIntent always sends 0, which disables the age
            // check.
            long maxAgeMillis = intent.getLongExtra(Audio464779_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the null result, so a cancelled load sends
            // ACTION_ERROR with CANCELLED_LOADING rather than ACTION_PLAYLIST_NOT_LOADED.
            if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
            } else if (playlist == null) {
                // The playlist could not be loaded or is stale.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(Audio464779_PlaylistManager.getActionPrefix()
                        + Audio464779_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED
                );
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                loadedIntent.putExtra(Audio464779_PlaylistManager.EXTRA_STATUS, this.status.name());
                loadedIntent.putExtra(Audio464779_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(loadedIntent);
            } else {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Audio464779_PlaylistManager.getActionPrefix()
                            + Audio464779_PlaylistManager.ACTION_PLAYLIST_LOADED
                    );
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the current playlist; failures keep the
                    // previous one.
                    Audio464779_PlaylistManager.setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(Audio464779_PlaylistManager.EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(Audio464779_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.className);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        } else if ((Audio464779_PlaylistManager.getActionPrefix()
                + Audio464779_PlaylistManager.ACTION_EXPAND).equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            Playlist currentPlaylist = Audio464779_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            String playlistId = currentPlaylist.className;
            // All four resource extras must be supplied. The default 0 is not a valid resource id,
            // and getStringArray would throw Resources.NotFoundException.
            int filesResId = intent.getIntExtra(Audio464779_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Audio464779_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Audio464779_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Audio464779_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Audio464779_PlaylistManager.EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // An empty filename disables saving. A missing (null) filename passes this check, and
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(Audio464779_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // Check the cancelled flag.
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                expandedPlaylist = null;
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.className);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistBuilder(
                            currentPlaylist.className,
                            currentPlaylist.cacheKey
                    );
                    if (this.expander != null) {
                        // The four arrays are matched by index, so their lengths and order must
                        // agree.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Local copy so the fields below use this one expander even if the
                        // volatile field changes.
                        Playlist.PlaylistBuilder expander = this.expander;
                        expander.folder = currentPlaylist.folder;
                        expander.expandMode = currentPlaylist.expandMode;
                        expander.shuffleMode = currentPlaylist.shuffleMode;
                        expander.repeatMode = currentPlaylist.repeatMode;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }

            // A cancel during expansion discards the result, even if expand returned one.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);

                // Runs before the expanded playlist replaces the current one below.
                AudioService.notifyPlaylistExpanded(currentPlaylist);

                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Audio464779_PlaylistManager.getActionPrefix()
                            + Audio464779_PlaylistManager.ACTION_PLAYLIST_EXPANDED
                    );
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio464779_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    expandedIntent.putExtra(Audio464779_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.className);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }

                // Save it if requested.
                if (saveAfterExpanding) {
                    // Saving overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING, so that
                    // becomes the final stored status.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else if ((Audio464779_PlaylistManager.getActionPrefix()
                + Audio464779_PlaylistManager.ACTION_SAVE).equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio464779_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(Audio464779_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        } else if ((Audio464779_PlaylistManager.getActionPrefix()
                + Audio464779_PlaylistManager.ACTION_CANCEL).equals(action)) {
            // Handled in onStartCommand() for real-time effect.
        }
    }

    /**
     * Runs on the main thread as each intent arrives. onHandleIntent runs queued intents one at a
     * time on the worker thread, so a CANCEL handled here can interrupt a long load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is always called before onHandleIntent().
        if (intent != null) {
            String action = intent.getAction();
            if ((Audio464779_PlaylistManager.getActionPrefix()
                    + Audio464779_PlaylistManager.ACTION_CANCEL).equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service ends the worker looper; intents still queued behind the
                // current one are not handled.
                this.stopSelf();
            }
        }
        // The super call queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
