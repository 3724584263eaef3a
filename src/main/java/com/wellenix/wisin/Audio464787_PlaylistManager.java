/*
 * Runs playlist loading, track expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Static helpers build intents
 * and let other components read the last status, which updateStatus stores in private shared
 * preferences at every transition. A load stores its result in the static currentPlaylist. Expand
 * then reads that playlist, builds a larger one from four string-array resources, replaces
 * currentPlaylist and may save it; save writes currentPlaylist to a file. A cancel intent is
 * caught in onStartCommand on the main thread, outside the queue, and marks the active loader and
 * builder cancelled through volatile fields the worker checks.
 */
package com.wellenix.wisin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends IntentService so onHandleIntent runs off the main thread and the service stops itself
 * once its queue is empty.
 */
public class Audio464787_PlaylistManager extends IntentService {

    /**
     * Name of the shared preferences file holding the single STATUS key, written by updateStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME = "com.wellenix.wisin.Audio464787.PlaylistManager";

    /**
     * Intent actions accepted by this service; CANCEL is only acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.wellenix.wisin.Audio464787.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.wellenix.wisin.Audio464787.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.wellenix.wisin.Audio464787.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.wellenix.wisin.Audio464787.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent through broadcaster; ERROR and NOT_LOADED carry the
     * status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys use a prefix without the Audio464787 segment, so getActionPrefix matches
     * the actions and broadcasts but not these keys.
     */
    private static final String EXTRA_FILENAME = "com.wellenix.wisin.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.wellenix.wisin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.wellenix.wisin.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.wellenix.wisin.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.wellenix.wisin.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.wellenix.wisin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellenix.wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellenix.wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellenix.wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Loader of the current load or save and builder of the current expansion; volatile because
     * onStartCommand and onDestroy cancel them on the main thread while onHandleIntent uses them
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and checked after a load and before an expansion; it lasts as long as
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a destroyed service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its
     * name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate before any intent is handled; every broadcast goes through it, so receivers
     * must register with LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio464787_PlaylistManager() {
        super("Audio464787_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio464787_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the 24-hour default in
        // onHandleIntent applies only to load intents built without this extra.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, missing or
     * unreadable. On the cancelled path the status is left as LOADING; a failed read is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in the field so a cancel or onDestroy can mark it cancelled while readFile runs.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) return null;

        Playlist playlist = null;
        try {
            // Taken before the read, so the age is measured from when reading began.
            long now = System.currentTimeMillis();
            storage.readFile(this, filename);
            if (storage.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            if (storage.isCancelled() || storage.hasFailed()) return playlist;

            // Example: saved at 1,000 ms and read at 5,000 ms gives age 4,000; with maxAge 3,000
            // the file is STALE, with maxAge 0 it is accepted.
            long age = now - storage.savedTimeMillis;
            // A negative age means the saved time is later than now, which also counts as stale
            // when a limit is set.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                updateStatus(PlaylistStatus.STALE);
            } else {
                // Only an accepted file is converted and passed to AudioService; a stale one is
                // read but discarded.
                playlist = storage.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status left by any instance of this service, or UNKNOWN when the key is absent;
     * valueOf relies on the stored string being a constant name, which updateStatus always writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }

    /**
     * Shared prefix of every action and broadcast constant above, for callers that filter by
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.wellenix.wisin.Audio464787.PlaylistManager.";
    }

    /**
     * Installs the playlist that a later expand or save intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename, announcing SAVED with the filename on success and an ERROR
     * broadcast with the filename on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Missing input fails before a loader is created, so storage keeps its previous value.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here as well as by the SAVE branch because expansion also calls this method;
        // onDestroy reads SAVING to leave the write running.
        updateStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) return;

        try {
            storage.writeFile(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored value change together; commit writes synchronously, so a readStatus
     * call elsewhere sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus ps) {
        status = ps;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", ps.name());
                editor.commit();
            }
        }
    }

    /**
     * Both identifiers are optional, while the status extra is always the current field, so
     * callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read shared preferences, not the field, so they work without a reference to a
     * running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus pms = readStatus(context);
        return (pms == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pms = readStatus(context);
        return (pms == PlaylistStatus.LOADING || pms == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pms = readStatus(context);
        return (pms == PlaylistStatus.SAVING || pms == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent call, which every broadcast relies on.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a running loader is left alone; otherwise a pending or running load is
        // marked cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (storage != null) &&
                (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expansion in progress is cancelled whatever the status.
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass null when the service is restarted after its process ended.
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before validation, so isLoadingOrExpanding reports true at once.
            updateStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms (24 × 60 × 60 × 1000) applies only when the extra is
            // absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked before the result, so a playlist already loaded is dropped,
            // not stored as current, and reported as CANCELLED_LOADING.
            if (cancelled ||
                    (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            }

            if (playlist != null) {
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successful load replaces currentPlaylist; every failure keeps the
                // previous one.
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.className);
                broadcaster.sendBroadcast(intent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier load or setCurrentPlaylist; without one
            // it fails with neither a filename nor an id.
            Playlist source = currentPlaylist;
            if (source == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = source.className;
            int res_id_tracks = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int res_id_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int res_id_artists = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int res_id_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a null filename passes this check, so a save is attempted and savePlaylist
            // reports ERROR_SAVING; only an empty string turns the save off.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist;
            // A cancel received earlier stops the expansion before any resources are read.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.className);
                playlist = null;
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before addTracks so a cancel during the build can reach
                    // it; it reuses the source's class name and cache key.
                    expander = new Playlist.PlaylistBuilder(source.className, source.cacheKey);
                    if (expander != null) {
                        String[] files = resources.getStringArray(res_id_tracks);
                        String[] titles = resources.getStringArray(res_id_titles);
                        String[] descriptions = resources.getStringArray(res_id_artists);
                        String[] track_types = resources.getStringArray(res_id_track_types);
                        // The expanded playlist keeps the source's folder and modes.
                        expander.folder = source.folder;
                        expander.expandMode = source.expandMode;
                        expander.shuffleMode = source.shuffleMode;
                        expander.repeatMode = source.repeatMode;
                        playlist = expander.addTracks(files, titles, descriptions, track_types).toPlaylist();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }


            // Cancel
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }


            // Expanded
            if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified with the source playlist, before currentPlaylist is
                // replaced by the expanded one.
                AudioService.notifyPlaylistExpanded(source);

                if (playlist != null) {
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.className);
                    broadcaster.sendBroadcast(intent);
                }

                // Auto-save after expanding
                if (saveAfterExpanding) {
                    // The save runs in the same intent, after the EXPANDED broadcast, so receivers
                    // see EXPANDED before SAVED or an error.
                    savePlaylist(playlist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this intent reaches the front of the
            // queue, including one set by setCurrentPlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect at once instead
        // of waiting behind queued intents.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to destroy the service, which also runs the cancellation in
                // onDestroy.
                stopSelf();
            }
        }
        // The cancel intent still goes to the superclass, so it also reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
