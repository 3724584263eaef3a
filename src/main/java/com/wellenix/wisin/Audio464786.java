/*
 * Runs an audio playlist screen: it gets a playlist, binds to a playback service and a cache
 * service, and mirrors the service's state in a seek bar, time labels, a title line and play/pause
 * buttons. A playlist that needs no expansion is built straight from resource arrays in onCreate.
 * Otherwise a separate playlist manager service loads or expands it, and its results come back as
 * local broadcasts handled by PlaylistManagerReceiver. User actions from buttons, list taps,
 * context menu groups and the options menu are mostly sent to the audio service as intents, while
 * the bound service reference is used for reads and direct setters. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the local and the service playlist. Bindings and
 * receivers are set up in onStart and removed in onStop, so service updates reach the UI only
 * while the activity is started.
 */
package com.wellenix.wisin;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellenix.wisin.Playlist.RepeatMode;
import com.wellenix.wisin.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces route view clicks, playlist row taps and playlist row context menus back
 * into this activity, so onClick, onItemClick and onCreateContextMenu below are the entry points
 * for all list and control input.
 */
public class Audio464786 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Stays -1 until onCreate swaps in the default station id; the share actions fall back to that
     * station's name when no listening text can be built.
     */
    int sourceId = -1; // Source used for the default share text
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex this carries a ringtone request across the permission and
     * write-settings dialogs. -1 means nothing is pending; both are reset on cancel, on a negative
     * answer and after the request is handled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private String currentTitle;
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences in each onStart, so the STREAM default only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the
     * visible toast instead of queuing another toast behind it.
     */
    private Toast toast = null;
    private Audio464786.CacheSyncTask cacheTask;
    /**
     * Both colors start as a translucent white and are replaced by applyThemeColors, first from
     * onCreate and again whenever the toolbar swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set when the connection callback arrives. bindRequested blocks a second
     * bindService call from onStart while a bind is in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick; the current-time label takes this value before the flip, so
     * two ticks make one full hidden-and-shown cycle.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Forced to false in onCreate and consumed (reset to false) by onServiceConnected and
     * refreshPlaylistView; when true, the first track is started once the service and playlist are
     * both present.
     */
    private boolean needsPlaybackSync;
    /**
     * True while the track-info dialog (id 2) is up. It is saved in the instance state, so after
     * recreation onPrepareDialog knows to refill the dialog, and onCreate forces a fresh playlist
     * load.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource track list needs expansion by the playlist manager; it decides
     * whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean refreshStartPending;
    private boolean cacheBound;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the instance
     * state so the item survives recreation.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private BlinkTimer titleBlinker;
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as
     * removeDialog(3) and the track-info update, run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * by whichever of onServiceConnected or refreshPlaylistView first has both a service and a
     * playlist, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The trackInfo fields hold what the info dialog (id 2) shows. showTrackInfo fills them,
     * onPrepareDialog renders them and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; onPrepareDialog for dialog 3 reads it to start the
     * fetch, and it is saved under "GettingTrackInfo" so a fetch in progress is restarted after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    InfoLoadTask trackInfoTask;

    /**
     * isNewHtml compares a live stream's uri against this value; an equal uri makes the info
     * dialog skip the stream fetch and show the item with an empty result. It is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheControl pendingLoader;
    /**
     * Self-scheduling seek bar refresher, created in the constructor and first posted by
     * updatePlaybackUi.
     */
    private Runnable progressUpdater;

    /**
     * Builds both service connections and the two runnables when the object is constructed, so
     * they already exist before onStart binds and before any UI update posts the progress
     * runnable.
     */
    public Audio464786()
    {
        audioServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder must be a ServiceBinder; the service is taken from its
                // serviceReference, and the null checks that follow cover the case where that
                // reference yields nothing.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Runs before the playlist hand-over below, so the first refresh reflects whatever
                // the service held at the moment of binding.
                updatePlaybackUi();
                // The receiver starts the blinker only when a Paused state change arrives. A pause
                // that happened before this binding would otherwise leave the time label steady,
                // so the blinker is started here for that case.
                if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
                if (playlist != null && audioService != null)
                {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets the local playlist without
                    // starting playback; setPlayWhenReady(false) keeps it idle until a play intent
                    // arrives.
                    if (svcPlaylist == null || svcPlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                    }
                    else
                    {
                        // The service already plays this playlist, so share its instance
                        if (playlist.isSameAs(svcPlaylist))
                        {
                            // Adopting the service's instance means index changes the service
                            // makes are the same ones the adapter reads, so the row highlight
                            // follows playback without copying.
                            playlist = svcPlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    }

                    // An explicit auto-play track wins over the generic sync request, and both
                    // flags are cleared so a later reconnect does not start playback again.
                    // Example: launched with AutoPlayTrack=2, this calls playTrack(2) and resets
                    // autoPlayTrack to -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsPlaybackSync = false;
                    } else if (needsPlaybackSync) {
                        playTrack(0);
                        needsPlaybackSync = false;
                    }
                }

                // Runs whether or not a playlist exists; the indicators read the modes from
                // preferences, not from the service.
                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the flag is cleared; while it is false, playTrack binds again on the next
                // play request.
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service)
            {
                // Same binder pattern as the audio connection; cacheBound records the live
                // binding.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;

                // Both cache files are named on the service as soon as the binding arrives, in
                // this order.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Audio464786_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                cacheBound = false;
                // The loader belonged to the lost binding, so it is dropped with it.
                pendingLoader = null;
            }
        };
        // Blinks the current time while playback is paused
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
        // Reads the service position once per second while playing. A position of -1 shows "0:00"
        // in the label, and the runnable stops posting itself as soon as the service reports it is
        // not playing.
        progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Reposting through the seek bar ties the loop to that view;
                        // updatePlaybackUi posts it again when playback resumes.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Yields "audio_event": the lowercased type name plus a fixed suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year
     * "1999", local file gives "Song (A, 1999)"; the same item if remote gives "Song (A, 1999) "
     * followed by its uri. With no title the uri alone is used. The result is then placed into the
     * listening_to string.
     */
    private String getListeningText(AudioItem item)
    {
        String status = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Only the fields that are present are joined with ", ", and the parentheses
                    // are added only when at least one of artist, album or year is non-empty, so
                    // no empty "()" appears.
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended so the shared text carries the stream or
                // file address.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                status = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    status = item.uri;
                }
            }
        }
        // status is "" when the item is null or has neither a title nor a uri; the format string
        // is still applied to it.
        return getString(R.string.listening_to, status);
    }

    /**
     * Applies a shuffle mode to the local playlist, then the service's playlist, then the
     * indicator and preferences, and finally shows the message. A null or empty message, as sent
     * by the options menu, shows no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                // Shuffling happens only on a switch into SHUFFLE; switching back to SEQUENTIAL
                // just sets the field.
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                // Skipped when the service playlist holds the same items as the local one, which
                // was shuffled just above, so one list is not shuffled twice.
                if ((playlist == null) || !svcPlaylist.hasSameItems(playlist))
                {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
                // valueOf, so the enum constant names must stay stable.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service is told first, then the local playlist field,
     * the indicator and the REPEAT_MODE preference, and a toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows pause only when the caller says playback is active and the service is playing this
     * screen's playlist; every other case shows play. The buttons are looked up lazily and cached
     * in their fields.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingPlaylist())
        {
            if (playButton == null)
            {
                playButton = this.findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
            {
                pauseButton = this.findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = this.findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
            {
                pauseButton = this.findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it active; SEQUENTIAL and any other
     * mode reset to the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        // May be null when called via broadcast
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * color; OFF and any other mode get the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatButton = this.findViewById(R.id.indicator_repeat);

        // May be null when called via broadcast
        if (repeatButton != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences, so the indicators match what was last stored rather than
     * what the service reports.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        // type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
        // It also serves as the permission request code.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        // The ringtone file is written to shared storage, so the storage permission is checked
        // before anything is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the user sees an explanation first and
            // the permission request only follows a positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can map codes 1, 2 and 3 back to the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio464786.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative answers and any other button value drop the pending
                                // request, so a later permission result does not act on it.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No rationale needed, so the request goes out directly with the type as its code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Permission already granted, so the menu group maps straight to a ringtone type; for
            // example type 2 calls setRingtone with TYPE_NOTIFICATION. Types other than 1 to 3 do
            // nothing.
            switch (type)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate use so a stale request cannot be replayed from
            // onActivityResult.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and, for the ringtone type only, that the device has phone
     * service. It then hands the item, the playlist folder and the type to SetRingtoneService;
     * each failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        boolean hasStorage = Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
        if (hasStorage)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // A live stream has no fixed file to copy, so the toast names the rejected
                    // sound type through getRingtoneTypeLabel.
                    if (item.streamInfo.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.wellenix.wisin.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.wellenix.wisin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.wellenix.wisin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value, so callers must pass one of those constants.
     */
    private String getRingtoneTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * False for a null url and for the uri stored in lastBadHtml. Example: with lastBadHtml null,
     * any non-null uri counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return(url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty file name; the service turns the name into a
     * full path, and the result reports whether that file is on disk.
     */
    private boolean cachedFileExists(String file)
    {
        return audioCacheService != null && file != null && file.length() > 0 &&
            new File(audioCacheService.getFilePath(file)).exists();
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), the player state name
     * and the current track index in this activity's private preferences. refreshPlaylistView
     * reads "listIndex" back to restore the scroll. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
            {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the row position;
     * onContextItemSelected decodes both. The track-info entry needs a non-null item, and the
     * ringtone entry also needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // Write access was not granted, so the pending request is discarded.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, so results meant for the base class still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode controls by view id. Stop, play and pause go to the
     * service as intents; previous and next go to the service only when it is playing this
     * playlist; the two mode buttons cycle the stored modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.stop)
            {
                // Explicitly send stop intent to service
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.play)
            {
                // Explicitly send start intent to service with playlist data
                if (audioService != null)
                {
                    // The play button always hands this screen's playlist to the service first, so
                    // it starts this list even when the service was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    // The service starts from the playlist's current index, or from 0 when there
                    // is no playlist.
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Explicitly send pause intent to service
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is not playing this playlist, only the playlist data changes
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Moves the playlist's own current index only; the adapter redraw shows
                        // the new highlighted row.
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // When the service is not playing this playlist, only the playlist data changes
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL turns shuffle on and every other mode turns it off.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Before API level 23 (M) no runtime check exists for this permission, so the result is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return(Settings.System.canWrite(this));
        }
        return true;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. lastLoadAge is passed as the
     * maximum age in milliseconds; onCreate and onRestart pass 86,400,000 (24 × 60 × 60 × 1000,
     * one day), and onCreate passes 0 to force a reload. The outcome arrives as a
     * PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long lastLoadAge)
    {
        Intent intent = new Intent("com.wellenix.wisin.Audio464786.PlaylistManager.action.LOAD", null, this,
            Audio464786_PlaylistManager.class);
        intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464786_playlist.json");
        intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.MAX_AGE_MILLISECS", lastLoadAge);
        startService(intent);
    }

    /**
     * Like the other label setters, this looks the view up lazily; onStop clears some of these
     * fields so they are found again after a restart.
     */
    private void setTotalTime(String totalTimeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title)
    {
        // currentTitle is recorded even when the view is missing, because updatePlaybackUi
        // compares it and onSaveInstanceState stores it as "StatusText".
        currentTitle = title;
        if (titleView == null)
        {
            titleView = this.findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Leaves the time label visible after stopping, so a stop that lands on a hidden tick does not
     * leave the label blank. Nothing is done before the label has been found.
     */
    private void resetTitleBlink()
    {
        if (titleBlinker != null)
        {
            if (currentTimeView != null)
            {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Zeroes the seek bar and the current time label; used when the service reports Stopped.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = this.findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sets the playlist's current index first so the adapter and service agree, then needs both an
     * adapter item and a service reference. Without a service reference nothing is started,
     * although the index has already moved.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets this playlist idle and then the play intent with the chosen
                // index, so the intent decides which track starts.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached view makes the next updatePlaybackUi replace the title with
                // the service's track title, because it treats a null titleView as missing.
                titleView = null;
                // When not yet bound, binding with the same play intent lets the connection
                // callback refresh the UI; when bound, the UI is refreshed directly.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private boolean hasPhoneService()
    {
        // A null manager counts as having phone service; only PHONE_TYPE_NONE counts as no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return(manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String status)
    {
        if (status != null && status.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(status);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position that onCreateContextMenu put there; -1 means the
        // item did not come from a playlist row and goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id selects the action. Groups 1 to 4 and 6 match the entries built in
        // onCreateContextMenu; any unknown group falls through to the base class.
        switch (groupId)
        {
            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        playlistItem.streamInfo.isLive();

                        // The pending item is picked up when the progress dialog is prepared
                        pendingTrackInfoItem = playlistItem;
                        // showDialog(3) shows the progress dialog, and its onPrepareDialog step
                        // reads pendingTrackInfoItem to start the fetch, so the item must be set
                        // before this call.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled)
                {
                    // Write access to system settings is checked before the storage permission;
                    // without it the user is sent to the settings page and the request is kept
                    // pending for onActivityResult.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null)
                        {
                            String status = getListeningText(playlistItem);
                            // Falls back to the station name only when the listening text is
                            // empty.
                            if (status.length() == 0)
                            {
                                status = getString(R.string.listening_to,
                                    AppLabels.getStationName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Cache and play
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.streamInfo.isLive())
                    {
                        // The platform treats PendingIntents with an equal intent (extras ignored)
                        // and an equal request code as the same one. With flag 0 an existing one
                        // is reused with its old extras. Each PendingIntent here therefore takes
                        // its own code from IdGenerator.nextId().
                        int reqCode = IdGenerator.nextId();
                        // The playlist reference and title are read once into locals, so the
                        // extras below are built from one consistent snapshot.
                        Playlist playlistCopy = playlist;
                        String titleCopy = playlistItem.title;

                        // The play intent names the track, the playlist class name and the
                        // manager's action prefix, and carries a PendingIntent that reloads the
                        // playlist JSON file, so the service started later by the cache service
                        // has a way to reach this playlist.
                        Intent playIntent = new Intent("com.wellenix.wisin.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null)
                        {
                            playIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_ID", playlistCopy.className);
                        }
                        playIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio464786_PlaylistManager.getActionPrefix());
                        if (titleCopy != null && !titleCopy.isEmpty())
                        {
                            playIntent.putExtra("com.wellenix.wisin.extra.TITLE", titleCopy);
                        }
                        Intent reloadIntent = Audio464786_PlaylistManager.createLoadIntent(this,
                            "Audio464786_playlist.json");
                        playIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), reloadIntent, 0));
                        PendingIntent finalPlayIntent = PendingIntent.getService(this, reqCode,
                            playIntent, 0);
                        if (finalPlayIntent != null)
                        {
                            // With a bound cache service the download starts directly with the
                            // play PendingIntent; otherwise the same uri and PendingIntent go
                            // through a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(playlistItem.uri, false, true,
                                    finalPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.wellenix.wisin.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", playlistItem.uri);
                                cacheIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY_INTENT",
                                    finalPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download now
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.streamInfo.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            // Same split as cache-and-play, but without auto-play: the bound
                            // service downloads at once, or a DOWNLOAD intent with AUTOPLAY false
                            // is started.
                            audioCacheService.downloadNow(playlistItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.wellenix.wisin.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", playlistItem.uri);
                            cacheIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        // Cancelling needs a bound cache service; there is no intent fallback for
                        // it.
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the chosen track through playTrack.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, only for the current track of the service's playlist
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop, only for the current track of the service's playlist
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Reset the cached playback progress
                if (audioService != null && playlist != null)
                {
                    // When the service plays this playlist, the playhead is moved to 0 and the
                    // stored progress is zeroed; otherwise only the stored progress is zeroed, and
                    // that needs a bound cache service. The list is redrawn only when something
                    // changed.
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // With a bound cache service the file is deleted directly; otherwise a
                            // DELETE intent carries the uri.
                            audioCacheService.deleteFile(playlistItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.wellenix.wisin.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", playlistItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // True for every handled group, including the cases where a guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle state)
    {
        // Setup order: toolbar, controls stub, button listeners, list view, saved state, launch
        // extras, then the playlist source, volume stream, ads, display rotation and theme colors.
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio464786_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
            // looks up as R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Buttons are looked up once here and their listeners all point at onClick.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // sourceId is only replaced while it still holds -1.
        if (sourceId == -1)
        {
            sourceId = AppLabels.getDefaultStationId(this);
        }
        boolean gettingTrackInfo;
        if (state != null)
        {
            // gettingTrackInfo also becomes true when a pending fetch item was saved, so a fetch
            // in progress counts like an open dialog when the reload age is chosen below.
            gettingTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes the scroll position only while the
            // info dialog is showing.
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            currentTitle = state.getString("StatusText");
            if (currentTitle != null)
            {
                setTrackTitle(currentTitle);
            }
            refreshStartPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Read once here; the service callback or refreshPlaylistView consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaybackSync = false;
        // While the manager is already loading or expanding, no second request is sent. Only a
        // fresh start recomputes expandability, and only an expansion, not a load, shows the
        // spinner.
        if (Audio464786_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (state == null)
            {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio464786_track_types, R.array.Audio464786_track_files);
            }
            if (Audio464786_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Expandability comes from the resource arrays of track types and files.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio464786_track_types, R.array.Audio464786_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Force a reload when track info is being shown or fetched
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A static playlist is built in place: resource tracks, automatic expansion, modes
                // from preferences and this class name as className, which case 11 of
                // onContextItemSelected later sends as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.cacheKey = "Audio464786/playlist_891764_756127_464786";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio464786_track_files, R.array.Audio464786_track_titles,
                    R.array.Audio464786_track_descriptions, R.array.Audio464786_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.toPlaylist();
                refreshPlaylistView();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Color.WHITE tells applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio464786_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // The progress dialog can be cancelled by the user; cancelling a running fetch stops
            // the task and discards the dialog.
            case 3:
                // Progress while the track info is fetched
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog discards the cached dialog, so the next showDialog(3)
                            // builds a new one.
                            removeDialog(3);
                        }
                    }
                });
                dialog = d;
                break;
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Both the OK button and a cancel clear the flag, so a recreated activity
                        // does not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Fills the dialog only while the flag is set. Each section's heading, divider and
                // text are shown only when its value is non-empty and hidden otherwise; the title
                // falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout; scrolling before
                                // the text is measured would do nothing. showTrackInfo resets the
                                // offset to 0 for new info.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
            {
                // Picks a fetch for the pending item. Live streams get StreamInfoTask unless
                // isNewHtml rejects the uri, in which case the dialog moves straight to an empty
                // result. Asset files get AssetInfoTask and other files get FileInfoTask.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    if (item.streamInfo.isLive())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio464786_TrackLoadCallback(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        Audio464786_TrackInfoCallback receiver = new Audio464786_TrackInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetTask;
                            try
                            {
                                String source = item.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed; for example folder
                                // "music" and uri "a.mp3" open "music/a.mp3" from the assets.
                                if (folder != null && !"".equals(folder))
                                {
                                    source = folder + "/" + source;
                                }
                                assetTask.execute(getAssets().openFd(source));
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the dialog removal is posted, so it runs after this prepare
                                // callback returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask = new FileInfoTask(receiver);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed through a posted call.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon when sharing is on, and removed
        // from the menu when it is off.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item's reference is kept only when the action is wanted; a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running fetch so its callback does not post dialog work to a destroyed screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The blink runs on the main looper and would outlive the screen.
        resetTitleBlink();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts true; cases that leave it false pass the item on to the base class.
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId)
        {
            case R.id.goto_current_track:
                // This screen has no current-track jump, so the item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expansion, so refreshPlaylistView can scroll
                // back to it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // Shuffle selections are also passed on to the base class
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items are handled here only when a playlist exists; without one they
                // go to the base class.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                // Share text order: the service's track title (unless it is the no_track string)
                // plus the uri for a remote item, then the local current item, and finally the
                // station name when both yield nothing.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppLabels.getStationName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                // Explicitly send stop intent to service
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled)
        {
            return true;
        }
        else
        {
            // Returns exactly what the base class returns.
            return (super.onOptionsItemSelected(item)) ? true : false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, so the list position survives leaving the screen.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the correct selection. These are mutually exclusive choices.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                item = submenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                RepeatMode mode = getRepeatMode();
                // Starts at the OFF item so an unmatched mode still checks one entry.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults)
    {
        // Request codes are the context menu groups used in setRingtoneWithPermission()
        switch (requestCode)
        {
            case 1:
                // An empty result array, as delivered when the request is interrupted, counts as
                // not granted.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including codes passed on to the
        // base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: EXPANDED status expands again,
        // SAVED reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio464786_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // The keys written here must match the ones onCreate reads back.
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is shown; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", currentTitle);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per started period. The START intent carries player type 0, and bindRequested
        // stops a repeat bind before the callback arrives.
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                Intent intent = new Intent("com.wellenix.wisin.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registrations stay paired across start and stop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.wellenix.wisin.broadcast.STATE_CHANGED");
            filter.addAction("com.wellenix.wisin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellenix.wisin.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellenix.wisin.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellenix.wisin.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.wellenix.wisin.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellenix.wisin.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date from whatever service reference is already held.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio464786_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached views makes the setters look them up again after a restart.
        seekBar = null;
        titleView = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // A white swatch leaves the controls background unchanged, but the title color is applied
        // in every case.
        if (swatchColor != Color.WHITE)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Playback continues when the user leaves the activity
    }

    @Override
    protected void setContentView()
    {
        // Loads the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int foreground)
    {
        // Color.WHITE (-1) means: take the color from the toolbar theme
        if (foreground == Color.WHITE)
        {
            // The active color comes from the toolbar theme's primary color when that theme
            // attribute resolves to a non-zero id; otherwise it keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = foreground;
        }
        // The inactive color starts equal to the active color and becomes a tint of it when a
        // toolbar theme is present.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getStyleTint(ThemeUtils.getThemeById(this,
                toolbarTheme), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            // Transport buttons and time labels take the active color; the shuffle and repeat
            // indicators start inactive, and updateModeIndicators recolors whichever mode is on.
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    private void updatePlaybackUi()
    {
        // Looked up on every call, because onStop clears the field.
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only when the service is playing this playlist. Any other state
            // disables the seek bar, zeroes the labels, shows the no_track title, stops the blink
            // and redraws the list to clear the playing indicator.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced when the cached view is missing, no title is known or
                    // the title is the no_track text, so a title set by a broadcast is not
                    // overwritten.
                    if (titleView == null || currentTitle == null ||
                        currentTitle.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String currentTimeString = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormat.formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);
                    int duration = audioService.getDuration();
                    String totalTimeString = "0:00";
                    // A duration of -1 shows "0:00".
                    if (duration != -1)
                    {
                        totalTimeString = TimeFormat.formatTime(duration);
                    }
                    setTotalTime(totalTimeString);
                    if (audioService.isPlaying())
                    {
                        // Starts the once-per-second progress loop; it stops by itself when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only drags by the user seek, and only when
                // the service is playing this playlist; the label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // Clear the playlist view's indicator.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // The service must hold a playlist that isSameAs the local one; other playlists make the
        // screen show no track.
        return(audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so the list keeps its
        // view state.
        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio464786);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the position saved by savePlaybackState, 0 when none was saved.
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isActive() || (isPaused() && !sameList): a track is started when the
                // service is active, or paused on another list. For example, a service paused on
                // this same list does not start the track.
                if (audioService.isActive() || audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending sync request there is nothing to start.
                if (!needsPlaybackSync)
                {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }
            needsPlaybackSync = false;
        }
    }

    /**
     * Hands a new playlist to the service, carrying over the service's current track and player
     * state. When the service holds a different list that is not the same as the new one, the
     * method returns without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Runs before the comparisons below.
                Playlist.prepareSync();
                // When the service already holds an equal list, no index mapping is needed.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Find the service's current track in the new playlist: its index is kept only
                    // where the new playlist holds that track at it
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 and the new list has the same track at 3,
                    // so 3 is kept. Otherwise the item is searched by item and then by uri, and a
                    // miss leaves the new list's own index unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, so the adapter
                // shows the right state for the new list.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // With no service playlist the new list is handed over directly, with none of the
            // mapping above.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        // Holds the PLAYLIST_MODE and REPEAT_MODE entries written by the mode setters.
        return getSharedPreferences("com.wellenix.wisin.AudioActivity", MODE_PRIVATE);
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            // A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException. The fallbacks below apply only when no
            // preferences object is returned.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getSavedShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            // Same scheme as getShuffleMode, with OFF as the default for a missing key.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getSavedRepeatMode();
            }
            repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void requestWriteSettingsPermission(int type, int position)
    {
        // Kept pending so onActivityResult can resume the ringtone request after the settings page
        // returns.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.
                                ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the write-settings page for this package; request code 50 is
                            // the one onActivityResult checks.
                            intent.setData(Uri.parse("package:com.wellenix.wisin"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showChoiceDialog(String message,
        DialogInterface.OnClickListener pressListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; back or
        // outside-touch cancel goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, pressListener).setNegativeButton(android.R.string.cancel, pressListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // The refresh item's icon is replaced by a progress layout until stopRefreshAnimation
            // clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshStartPending = false;
        }
        else
        {
            // leave a marker, so when we have the menu we can start the animation
            refreshStartPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // The pending flag is cleared even when there is no menu item, so a later menu creation
        // does not start a stale spinner.
        refreshStartPending = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.wellenix.wisin.Audio464786.PlaylistManager.action.SAVE", null, this,
            Audio464786_PlaylistManager.class);
        intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464786_playlist.json");
        // The playlist is placed on the manager through its static setter before the SAVE intent
        // is started, so it is in place when that intent is handled.
        Audio464786_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void expandPlaylist()
    {
        Intent intent = new Intent("com.wellenix.wisin.Audio464786.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio464786_PlaylistManager.class);
        // The builder adds no tracks here. The manager gets the resource array ids in the extras
        // and a playlist shell with the cache key and the current modes, and SAVE_AFTER_EXPANDING
        // makes it save the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.cacheKey = "Audio464786/playlist_891764_756127_464786";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio464786_PlaylistManager.setCurrentPlaylist(builder.toPlaylist());
        intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464786_track_files);
        intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464786_track_titles);
        intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio464786_track_descriptions);
        intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464786_track_types);
        intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464786_playlist.json");
        intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Fetch state is cleared at once; all dialog and field work is posted to the main-thread
        // handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    // A real result adds the stream title to the item title after a blank line and
                    // fills the status section: online or offline status from result.online, then
                    // current and unique listeners, peak listeners, max listeners and bitrate, one
                    // per line. An empty result keeps the plain title and an empty status section.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String CR = System.getProperty("line.separator");
                        trackInfoTitle = (result.streamTitle().length() > 0) ? item.title +
                            CR + CR + result.streamTitle() : item.title;
                        String shoutcast = getString((result.online != 0) ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        shoutcast += CR +
                            getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners);
                        shoutcast += CR +
                            getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += CR + getString(R.string.metadata_max_listeners,
                            result.maxListeners);
                        shoutcast += CR + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so their dialog sections are
                    // hidden for these items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles each playlist item's cache state with the files on disk, the network and what the
     * audio service is playing. doInBackground returns whether anything changed, and onPostExecute
     * redraws the list only for a true result from a task that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio464786 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean needsRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Cached files count only on Wi-Fi, while queued downloads may start on any
                // network.
                boolean cachingAllowed = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.isNetworkAvailable();

                if (activity.audioService != null)
                {
                    // Bring the cache states in line with what the audio service is playing
                    boolean playingCurrentPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing against an empty item means
                    // no row counts as the current track.
                    AudioItem currentItem = playingCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean matchingCurrentItem = item.isSameTrackAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry is demoted when caching is not allowed or its
                                // file is gone; a DOWNLOADED entry becomes completed when the file
                                // is there and NONE when it is not.
                                if (cacheItem.completed)
                                {
                                    if (!(cachingAllowed && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // Marked completed, but no file to play.
                                        activity.audioCacheService.setCompleted(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // Downloaded, and file exists.
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        // Downloaded, but no file to play.
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading when a network is up and the
                                // item is downloadable and not live. A PLAYING or STREAMING entry
                                // that is not the service's current track is set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.streamInfo.isLive())
                                    {
                                        activity.audioCacheService.downloadNow(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingCurrentPlaylist || !matchingCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing and to PAUSED while paused; in any other service state it is
                            // left untouched.
                            if (playingCurrentPlaylist && matchingCurrentItem)
                            {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, cacheState);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service; only check that completed downloads still have their files
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // Only items with a cache entry are examined; each rule here matches
                            // the completed and DOWNLOADED rules of the service branch.
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed)
                                {
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so the raw AsyncTask can return it as an Object.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are applied only while the service plays this screen's playlist.
            final String playerEvent = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return; // Don't change playlist display for other playlists
            }
            if ("com.wellenix.wisin.broadcast.STATE_CHANGED".equals(playerEvent))
            {
                String stateString = intent.getStringExtra("com.wellenix.wisin.extra.STATE");
                intent.getIntExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlayerState constant name; a null or unknown string
                // makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(stateString))
                {
                    case Preparing:
                        // Preparing shows the pause button and a zeroed time with the service's
                        // track title before playback actually begins.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // On Stopped the title is cleared, unless it already shows the no_track
                        // text.
                        resetProgress();
                        updatePlayButtons(false);
                        resetTitleBlink();
                        if (currentTitle != null &&
                            !currentTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the progress loop.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.wellenix.wisin.broadcast.POSITION_CHANGED".equals(playerEvent))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.wellenix.wisin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                }
            }
            else if ("com.wellenix.wisin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(playerEvent))
            {
                String status = intent.getStringExtra("com.wellenix.wisin.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Once the service is stopped with a real title shown,
                // the text is replaced by an empty title so the stopped track's name does not
                // reappear.
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                    currentTitle != null &&
                    !currentTitle.equals(getString(R.string.no_track)))
                {
                    status = "";
                }
                setTrackTitle(status);
            }
            else if ("com.wellenix.wisin.broadcast.TRACK_CHANGED".equals(playerEvent))
            {
            }
            else if ("com.wellenix.wisin.broadcast.ERROR".equals(playerEvent))
            {
                // An error message takes over the title line; a missing message changes nothing.
                String status = intent.getStringExtra("com.wellenix.wisin.extra.ERROR_MESSAGE");
                if (status != null)
                {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.wellenix.wisin.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.wellenix.wisin.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen. A loaded or expanded playlist replaces
     * the local one, gets the stored modes and is synced with the service; a missing saved
     * playlist triggers an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String playlistEvent = intent.getAction();
            if ("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(playlistEvent))
            {
                // Computed before playlist is reassigned, so it compares the service's list with
                // the old local list; a service with no list counts as the same.
                boolean sameList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio464786_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The stored modes override whatever the loaded playlist carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back through the manager.
                    savePlaylist();
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the blink for a pause that already holds, as in onServiceConnected.
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(playlistEvent))
            {
                // No saved playlist, so build it from the resources
                expandPlaylist();
            }
            else if ("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(playlistEvent))
            {
                // Handled like PLAYLIST_LOADED, but without the save, since the expand request
                // asked the manager to save, and the spinner stops even when no playlist arrived.
                boolean sameList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio464786_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(playlistEvent))
            {
            }
            else if ("com.wellenix.wisin.Audio464786.PlaylistManager.broadcast.ERROR".equals(playlistEvent))
            {
                String statusText = intent.getStringExtra("com.wellenix.wisin.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The status extra must hold a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
