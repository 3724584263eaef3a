/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent's action picks the job, and
 * createLoadIntent builds a load request. Each job moves a PlaylistStatus that is kept in a field
 * and also written to shared preferences, so static helpers such as isLoadingOrExpanding can read
 * it without a service instance. The playlist a load or expansion produces is held in a static
 * field, which later expand and save jobs read. A cancel intent is caught in onStartCommand on the
 * main thread; it flags the running loader or expander so that the worker's later checks report a
 * cancelled status.
 */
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

public class Audio464785_PlaylistManager extends IntentService
{
    /**
     * These initializers call getActionPrefix() during class initialization, which works because it
     * returns a literal and reads no static field.
     */
    private static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Every broadcast carries CATEGORY_DEFAULT. ERROR_ACTION always carries STATUS_EXTRA holding
     * the status set just before it, plus a filename or playlist id when one is known.
     */
    private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * The first three actions are matched in onHandleIntent; CANCEL_ACTION is acted on in
     * onStartCommand instead.
     */
    private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
    private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    /**
     * Preferences file that holds the last status under the STATUS key, as a PlaylistStatus name.
     */
    private static final String PREFS_NAME = "com.wellenix.wisin.Audio464785.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Extra keys use a prefix different from getActionPrefix, so receivers must read them through
     * these constants.
     */
    private static final String FILENAME_EXTRA = "com.wellenix.wisin.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.wellenix.wisin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.wellenix.wisin.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.wellenix.wisin.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.wellenix.wisin.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.wellenix.wisin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.wellenix.wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.wellenix.wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.wellenix.wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long MAX_AGE_DEFAULT = 86400000L;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile. It
     * is never reset in this class, so once it is set, every later LOAD or EXPAND handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast goes through it, so receivers must register with
     * LocalBroadcastManager to hear them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status. broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader from the last load or the writer from the last save. onStartCommand and
     * onDestroy mark it cancelled from outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a service instance and can be set or read without one. LOAD and
     * EXPAND replace it on success; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Builder of the running or the last expansion. Calling cancel() on it is the only way a
     * cancel reaches an expansion.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio464785_PlaylistManager()
    {
        super("Audio464785_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. Because its max age is zero, a file of any age is
     * loaded, whereas a LOAD intent without MAX_AGE_EXTRA gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio464785_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);

        // a max age of zero disables the age check
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }
    
    /**
     * Loads a playlist file, unless it's already beyond the given
     * maximum age (in milliseconds).
     * 
     * @param inputFileName filename of file having playlist serialized into it
     * @param maxAgeMillis maximum age of playlist to load (0 means don't bother
     *  checking the age)
     * @return Playlist loaded from the given filename, or null
     */
    private Playlist loadPlaylist(String inputFileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the read, so the time spent reading doesn't count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.readFile(this, inputFileName);
                // Playlist stays null; a cancelled read keeps LOADING and onHandleIntent sends
                // CANCELLED_LOADING, a failed one is ERROR_LOADING and gets NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // nothing to return
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // check how old the saved playlist is
                    long millisSinceSave = now - loader.savedTimeMillis;
                    // Example: a save at 1,000 read at 90,000,000 gives an age of 89,999,000 ms,
                    // which is over a one-day limit of 86,400,000, so the result is STALE. A saved
                    // time later than now gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0)
                    {
                        if (millisSinceSave < 0 ||
                            millisSinceSave > maxAgeMillis)
                        {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // Only a read that succeeded and passed the age check reaches here. The status
                    // becomes FRESH before AudioService is told about the playlist.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, not as a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns the status last persisted by setStatus, or UNKNOWN when none is stored. It goes
     * through PlaylistStatus.valueOf, so the stored string must be an enum constant's name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Each action and broadcast name is this prefix plus a suffix; LOAD_ACTION, for example, ends
     * in action.LOAD.
     */
    public static String getActionPrefix()
    {
        return "com.wellenix.wisin.Audio464785.PlaylistManager.";
    }

    /**
     * Lets another component supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a filename that is null or empty, ends in ERROR_SAVING and an error
        // broadcast before any write is attempted.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because EXPAND reaches this method with the status at EXPANDED. While the
        // status is SAVING, onDestroy leaves the writer alone.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a cancel that arrives during the write marks this writer.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the field, then persists the status synchronously with commit(), so the static
     * status queries see the new value once this returns. The boolean that commit returns is not
     * checked.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * A null filename or playlist id is left out of the intent, so receivers should test whether
     * those extras are present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * These queries read preferences rather than the field, so they work from any component even
     * when no service is running. They report whatever status was set last, by any instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as busy for both isLoadingOrExpanding and isSavingOrExpanding, since an expansion can end in
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service goes away, any pending or running expander is cancelled. A loader is
     * flagged as cancelled only when no save is in progress, so a file write can finish.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            // We're not just busy saving a playlist
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    // service is started from the UI thread, but all the real work is done here
    // in the background
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers queued intents here one at a time on its worker thread; a null
        // intent is ignored.
        if (intent == null)
            return;
        
        String action = intent.getAction();
        if (LOAD_ACTION.equals(action))
        {
            // Set before the filename is checked, so isLoadingOrExpanding reports busy straight
            // away.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME_EXTRA);
            long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, MAX_AGE_DEFAULT);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel can arrive during the read. The flag, the loader's state, or a cancelled
            // expander left from an earlier EXPAND each turn the outcome into CANCELLED_LOADING,
            // even when a playlist was read.
            if (cancelled ||
                    loader != null && loader.isCancelled() ||
                    expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent intent2 = new Intent();
                    intent2.setAction(PLAYLIST_LOADED_ACTION);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
            
                    // Published before the broadcast, so a receiver that calls getCurrentPlaylist
                    // sees the new playlist.
                    currentPlaylist = playlist;
                    intent2.putExtra(FILENAME_EXTRA, filename);
                    // The playlist id sent to receivers is the playlist's className.
                    intent2.putExtra(PLAYLIST_ID_EXTRA, playlist.className);
                    broadcastManager.sendBroadcast(intent2);
                }
            }
            else
            {
                // send intent telling we couldn't load the playlist
                Intent intent2 = new Intent();
                intent2.setAction(PLAYLIST_NOT_LOADED_ACTION);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
        
                // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                intent2.putExtra(STATUS_EXTRA, status.name());
                intent2.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent2);
            }
        }
        else if (EXPAND_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist originalPlaylist = currentPlaylist;
            // An expansion starts from the current playlist. With none set it fails as
            // ERROR_EXPANDING, and the error broadcast carries neither a filename nor an id.
            if (originalPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = originalPlaylist.className;
            // Missing resource ids default to 0 and are passed unchanged to getStringArray.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0); 
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            boolean saveAfterExpanding = false;
            // A null filename also passes this test; savePlaylist then rejects it with
            // ERROR_SAVING after the expansion has been broadcast.
            if (!"".equals(filename))
            {
                saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, saveAfterExpanding);
            }
            
            // This catches only a cancel that arrived before this point. A cancel that arrives
            // while tracks are being built is seen through expander.isCancelled below.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.className);
                return;
            }
            else
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expanded playlist keeps the original class name and cache key, and the copied
                    // folder and modes.
                    expander = new Playlist.PlaylistBuilder(originalPlaylist.className, originalPlaylist.cacheKey);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.folder = originalPlaylist.folder;
                        expander.expandMode = originalPlaylist.expandMode;
                        expander.shuffleMode = originalPlaylist.shuffleMode;
                        expander.repeatMode = originalPlaylist.repeatMode;

                        // The tracks come from four string-array resources named by the intent's
                        // ids.
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }
            
            // expander was cancelled
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the original playlist, and this happens before
                // currentPlaylist is swapped for the expanded one.
                AudioService.notifyPlaylistExpanded(originalPlaylist);
                
                if (playlist != null)
                {
                    Intent intent2 = new Intent();
                    intent2.setAction(PLAYLIST_EXPANDED_ACTION);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
            
                    currentPlaylist = playlist;
                    intent2.putExtra(PLAYLIST_ID_EXTRA, playlist.className);
                    broadcastManager.sendBroadcast(intent2);
                }

                // The save runs in this same job, so the status goes from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING. Receivers get PLAYLIST_EXPANDED_ACTION first.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                // Reached when getResources returned null or the builder produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (SAVE_ACTION.equals(action))
        {
            // Saves whatever currentPlaylist holds at this moment.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
        }
        else if (CANCEL_ACTION.equals(action))
        {
            // handled in onStartCommand
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind the running job in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (CANCEL_ACTION.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // Asks the service to stop once the loader and expander have been flagged.
                stopSelf();
            }
        }
        // The cancel intent is still queued here and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
