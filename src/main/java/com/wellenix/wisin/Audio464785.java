/*
 * Runs one playlist screen: a list of audio tracks with play, pause, previous, next, shuffle and
 * repeat controls, where playback itself is done by a bound AudioService that receives commands as
 * intents. The playlist is either built at once from four parallel resource arrays or, when it
 * needs expanding, loaded, expanded and saved by Audio464785_PlaylistManager, which hands the list
 * back through a static slot and reports through local broadcasts to PlaylistManagerReceiver.
 * Player state comes back as broadcasts to AudioServiceReceiver, which drives the seek bar, time
 * labels, title text and play/pause buttons. A row's context menu opens a track info dialog filled
 * by a background task, starts a sharing intent, or sets the track as ringtone, notification or
 * alarm sound after a write-settings and storage permission flow. The service is bound and the
 * three receivers registered in onStart and released in onStop, while shuffle and repeat modes are
 * kept in a shared preferences file.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio464785 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;

    //region android.app.Activity overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in a fixed order: the broadcast manager is fetched first because onStart
        // registers every receiver through it, then the control views get their listeners, the
        // list is wired up, the saved bundle is read back, and only then is the playlist built or
        // requested. refreshList runs here only on the path that builds the list at once; on the
        // load path the list reaches the adapter later, when PLAYLIST_LOADED arrives.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio464785_activity_title);

        // inflate the music controls
        final ViewStub stub = findViewById(R.id.music_controls);
        // The stub exists only until it is inflated once, so the null check covers a layout that
        // has no stub. With setInflatedId(View.NO_ID) the inflated root keeps the id declared in
        // music_controls itself, and onToolbarSwatchReady later looks the control bar up by that
        // id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View viewStub =  stub.inflate();
            if (viewStub == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change; the other buttons only need this activity as click listener, and
        // onClick tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Each control is optional in the layout; a missing button just has no listener, so the
        // matching branch in onClick is never reached.
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler view is used without null checks in many later methods, so the layout must
        // contain it. Fixed size lets the view skip re-measuring itself when the adapter's
        // contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not yet resolved"; the default station id found here is the fallback for share
        // texts when no track description can be built.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppLabels.getDefaultStationId(this);
        }

        // refreshAction becomes true when the saved state shows a track info dialog or a track
        // info fetch in progress. In those cases the playlist load below asks for a max age of 0
        // instead of one day; on a fresh start (no bundle) both flags are false and DAY_IN_MILLIS
        // is passed.
        boolean refreshAction = false;
        // The keys read here must match those written in onSaveInstanceState exactly; a key that
        // is absent reads back as null, false or the given default, so pendingItem stays null when
        // no fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshAction = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem!=null) {
                refreshAction = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            // Writing the restored text back through setTrackTitleText both shows it and keeps
            // statusText set, so later checks against the no_track string see the same value as
            // before rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText!=null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is a playlist index to start once both the list and the service are ready;
        // -1 means none. It is used and reset to -1 in refreshList or in onServiceConnected,
        // whichever gets there with both present.
        Intent data = this.getIntent();
        if (data!=null) {
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification",false);
        }

        playFirstOnLoad = false;

        // When the manager is idle the list is either requested from it (expandable) or built
        // here. When it is already loading or expanding, no new request is sent; the running one
        // finishes with a broadcast that the receiver registered in onStart will handle.
        if (!Audio464785_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio464785_track_types, R.array.Audio464785_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The max age is passed through to the manager's LOAD action: one day normally, 0
                // when the saved state held an open or pending track info dialog.
                loadPlaylist(!showingTrackInfo && !refreshAction ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays, so the
                // adapter can be filled right away in refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.cacheKey = "Audio464785/playlist_891764_756127_464785";
                builder = builder.addTracks(this, R.array.Audio464785_track_files, R.array.Audio464785_track_titles,
                        R.array.Audio464785_track_descriptions, R.array.Audio464785_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the preferences file, so a freshly built list
                // starts in the modes the user last picked; the same is done in expandPlaylist and
                // when the manager returns a list.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.toPlaylist();
                refreshList();
            }
        } else {
            // Only a fresh start re-checks whether the list needs expansion; after recreation the
            // flag restored from the bundle stands, since the manager's work is still in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio464785_track_types, R.array.Audio464785_track_files);
                refreshPending = playlistExpandable;
            }
            // A spinner is requested only for expansion; if the menu does not exist yet,
            // startProgressIndicator records the request in progressPending for
            // onCreateOptionsMenu.
            if (Audio464785_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }

        // ask device to use the music stream type by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are placed into contentAdLayout here and again in onDelayedAdLoad.
        AdManager.loadInto(this,this.findViewById(R.id.contentAdLayout));
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors that no accent color is known yet, so it derives one from the
        // toolbar theme; onToolbarSwatchReady calls it again with the real accent.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this,this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is kept only while refreshPending is set, and its reference is stored
        // so the progress indicator can swap its action view later. When a progress start was
        // requested before the menu existed, progressPending is true and the spinner is applied
        // now: for example expandPlaylist called from onCreate finds refreshMenuItem null, sets
        // progressPending, and this method then calls startProgressIndicator again, which sets the
        // action view and clears the flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            final MenuItem refreshItem = menu.findItem(R.id.refresh);
            refreshMenuItem = refreshItem;
            if (progressPending) {
                startProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary swatch was found, so the control bar keeps its background; the
        // accent, which may also be -1, is passed on so the controls are re-tinted either way.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onRestart() {
        // Returning to a stopped screen re-syncs an expandable list with the manager's last
        // status: EXPANDED leads to a fresh expansion, SAVED to a load with a one-day limit, and
        // any other status does nothing here.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio464785_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: each id is built once here and reused by showDialog until
        // removeDialog discards it, and onPrepareDialog runs before each showing. The track info
        // view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
        // children.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later save or restore
                        // does not treat the dialog as still open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running info task with interruption and
                // forgets the pending item; removeDialog makes the next request build a fresh
                // dialog. If no task is running, cancelling does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each branch rebinds a dialog before it is shown: DIALOG_TRACK_INFO copies the trackInfo*
        // strings into the views, and DIALOG_GETTING_TRACK_INFO starts the background loader for
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Nothing is bound unless showTrackInfo has marked the dialog as showing and the
                // view exists.
                if (!showingTrackInfo || trackInfoView==null) {
                    break;
                }
                TextView tvTitle = trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank heading.
                    tvTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                View vLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tvValue = trackInfoView.findViewById(R.id.artist_text);
                // Each optional field (artist, album, year, stream status, description) hides its
                // heading, separator line and value together when the string is null or empty, and
                // shows all three otherwise; showTrackInfo sets artist, album and year to "", so
                // those three rows are hidden after it.
                if (trackInfoArtist==null || trackInfoArtist.length()==0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tvValue != null) {
                        tvValue.setVisibility(View.GONE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tvValue != null) {
                        tvValue.setText(trackInfoArtist);
                        tvValue.setVisibility(View.VISIBLE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.album_heading);
                vLine = trackInfoView.findViewById(R.id.album_line);
                tvValue = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum==null || trackInfoAlbum.length()==0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tvValue != null) {
                        tvValue.setVisibility(View.GONE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tvValue != null) {
                        tvValue.setText(trackInfoAlbum);
                        tvValue.setVisibility(View.VISIBLE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.year_heading);
                vLine = trackInfoView.findViewById(R.id.year_line);
                tvValue = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear==null || trackInfoYear.length()==0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tvValue != null) {
                        tvValue.setVisibility(View.GONE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tvValue != null) {
                        tvValue.setText(trackInfoYear);
                        tvValue.setVisibility(View.VISIBLE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tvValue = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast==null || trackInfoShoutcast.length()==0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tvValue != null) {
                        tvValue.setVisibility(View.GONE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tvValue != null) {
                        tvValue.setText(trackInfoShoutcast);
                        tvValue.setVisibility(View.VISIBLE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.description_heading);
                vLine = trackInfoView.findViewById(R.id.description_line);
                tvValue = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription==null || trackInfoDescription.length()==0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tvValue != null) {
                        tvValue.setVisibility(View.GONE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tvValue != null) {
                        tvValue.setText(trackInfoDescription);
                        tvValue.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height; scrolling before layout would land at the
                            // top. trackInfoScrollY is 0 from showTrackInfo or the value saved
                            // before rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The loader is chosen by item kind: live streams use StreamInfoTask with a load
                // callback, non-live asset items use AssetInfoTask on an opened asset descriptor,
                // and any other item uses FileInfoTask on its URI. The running task is kept in
                // infoTask so the cancel listener and onDestroy can stop it.
                final AudioItem item = pendingItem;
                if (item!=null) {
                    if (item.streamInfo.isLive()) {
                        // A live stream is queried only when its URL differs from lastBadHtml.
                        // Otherwise the info dialog opens without stream metadata.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio464785_TrackLoadCallback(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Without a query the info dialog is still shown, using the empty
                            // download result, so only the title and description appear.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio464785_TrackInfoCallback callback = new Audio464785_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                // Asset names are relative to the playlist's folder when it has
                                // one: folder "audio" and uri "a.mp3" open "audio/a.mp3"; with a
                                // null or empty folder the uri is opened as is.
                                String assetName = item.uri;
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the progress dialog removal and
                                // the fallback info display are posted so they run after the
                                // current showDialog call has finished, rather than from inside
                                // the dialog's own preparation.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item (for example a progress dialog re-shown with nothing to
                    // load) the dialog is removed on the next turn of the handler's loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is re-checked each time it opens so the radio items reflect the stored modes:
        // SEQUENTIAL selects shuffle-off, any other shuffle mode selects shuffle-on.
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu subShuffleMenu = shuffleMode.getSubMenu();
            if (subShuffleMenu != null) {
                int itemId = getPlaylistMode()==Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedMode = subShuffleMenu.findItem(itemId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu subRepeatMenu = repeatMode.getSubMenu();
            if (subRepeatMenu != null) {
                // The repeat item maps OFF, ALL_TRACKS and ONE_TRACK to their radio items; any
                // other value falls back to repeat-off.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeating = getRepeatMode();
                switch (repeating) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedRepeat = subRepeatMenu.findItem(itemId);
                if (selectedRepeat != null) {
                    selectedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items fall through to the base class, whose result is returned. The shuffle
        // cases change the mode but leave handled false, so they also reach the base class; the
        // repeat cases count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list's scroll position and playback state are saved before the playlist is
                // rebuilt by the manager.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text comes from the service when it has a track: the listening_to
                // string with the title, unless the title is empty or equals the no_track string,
                // followed by a space and the URI for remote items. Without a service track, the
                // activity playlist's current item is described by describeTrack; an empty result
                // falls back to the station name.
                String desc = "";
                String title;
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (desc.length() > 0) {
                            desc+=" ";
                        }
                        desc+=item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        desc = describeTrack(item1);
                    }
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppLabels.getStationName(this, fallbackTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an action intent to the service class; the menu item counts
                    // as handled even when no service is connected.
                    final Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the flow moves on to the storage permission step with the saved request code and track
        // index; if it is still not allowed, both pending values are reset to -1.
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSystemSettings()) {
                // make sure pending request settings are valid and we have pending ringtone data
                if (pendingRequestCode != -1 && pendingRingtoneType!= -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // List scroll position and playback state are saved on every pause so a later refreshList
        // can restore the scroll.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so it does not deliver into a destroyed screen; the
        // service reference is dropped because the connection ends with the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink runs on the main looper and would outlive the screen.
        stopTitleBlink();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // The player type is re-read from preferences on each start.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted blocks a second bind request while the first is still connecting, since
        // serviceBound only turns true in onServiceConnected. BIND_AUTO_CREATE creates the service
        // if it is not running; onStop resets both flags so the next start binds again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent msgIntent = new Intent("com.wellenix.wisin.audio.action.START", null, this, AudioService.class);
            msgIntent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
            bindService(msgIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so a start without a matching
        // stop cannot register it twice; onStop unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellenix.wisin.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.wellenix.wisin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.wellenix.wisin.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.wellenix.wisin.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.wellenix.wisin.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellenix.wisin.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.wellenix.wisin.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellenix.wisin.Audio464785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.wellenix.wisin.Audio464785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.wellenix.wisin.Audio464785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.wellenix.wisin.Audio464785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.wellenix.wisin.Audio464785.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Until the service connects, audioService is null and the controls are drawn disabled
        // with zeroed times.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        // Stopping releases everything onStart acquired, in a fixed order: the playlist is saved
        // first, then background sync is cancelled, the service unbound and the receivers
        // unregistered.
        super.onStop();
        // The expandable list is saved only when the manager is not already saving or expanding,
        // so a save does not overlap work that will write the file itself.
        if (playlistExpandable) {
            if (!Audio464785_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(mConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again; nulling seekBar also
        // ends the progress ticker, which returns when it finds no seek bar.
        trackTitleView = null;
        seekBar = null;
        stopProgressIndicator();
    }
    //endregion

    //region android.os.Bundle methods
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every value onCreate restores is written here under the same key; pendingItem is only
        // put when present, so its key is absent otherwise.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem!=null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value of trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } //endregion

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //region android.view.View.OnClickListener implementation
    @Override
    public void onClick(View view) {
        // Commands reach the service as startService intents built from its action getters;
        // previous and next fall back to moving the activity playlist's cursor when the service is
        // not on this list.
        if (view == null) {
            return;
        }
        Intent msgIntent = null;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The activity's list is handed to the service before play, and the track index sent
            // is the list's current index, or 0 when no list exists.
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex() : 0);
            msgIntent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
            startService(msgIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return;
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(msgIntent);
            return;
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(msgIntent);
            return;
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist also guarantees audioService is non-null for the service calls
            // in this branch. Otherwise only the activity's cursor moves and the rows are redrawn;
            // nothing starts playing.
            if (isPlayingThisPlaylist()) {
                msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(msgIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(msgIntent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any shuffle mode other than SEQUENTIAL counts as on, so a tap from that state
            // switches to SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
            // new mode each time.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    //endregion

    //region Context menu item selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index and the group id carries the action, as set
        // in onCreateContextMenu; an id of -1 is not a track and goes to the base class.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent shareIntent;
        Intent msgIntent;
        AudioItem audioItem = null;
        // Every known group ends with true, whether or not its guards let it act; only unknown
        // groups go to the base class.
        switch (item.getGroupId()) {
            case CXT_INFO:
                if (playlist!=null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.streamInfo.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the info loader.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CXT_RINGTONE:
                // Setting a sound needs two grants in turn: writing system settings (asked through
                // the settings screen when missing) and then storage; both paths record the
                // request code and track index as pending.
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, itemIndex);
                    }
                    return true;
                }
                break;
            case CXT_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, itemIndex);
                    }
                    return true;
                }
                break;
            case CXT_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, itemIndex);
                    }
                    return true;
                }
                break;
            case CXT_SHARE:
                if (shareMenuEnabled) {
                    String desc = "";
                    shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            desc = describeTrack(audioItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppLabels.getStationName(this, fallbackTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
            case CXT_SELECT:
            // Selecting and opening a row both start playback of that index.
            case CXT_OPEN:
                playTrackAt(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case CXT_PAUSE:
                // Pause and stop apply only when the service is on this list and the index is
                // playable; playWhenReady is cleared before the command is sent.
                if (audioService != null && playlist!= null && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                    return true;
                }
                break;
            case CXT_STOP:
                if (audioService != null && playlist!= null && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                    return true;
                }
                break;
            case CXT_RESET:
                // Reset rewinds a track. If the service is on this list at a playable index, the
                // player seeks to 0 and the cached progress for that URI is zeroed; otherwise only
                // the cached progress is zeroed, which needs a bound cache service.
                if (audioService != null && playlist!= null) {
                    boolean resetlastPosition = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        }
                        resetlastPosition = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                            resetlastPosition = true;
                        }
                    }
                    // Rows are redrawn only when a position was actually reset and an adapter
                    // exists.
                    if (resetlastPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case CXT_DOWNLOAD:
                if (playlist!= null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        // Download builds two pending intents with fresh request codes from
                        // IdGenerator. Pending intents that differ only in extras are treated as
                        // one, so distinct codes keep each request separate.
                        int requestCode = IdGenerator.nextId();
                        Playlist cachedList = playlist;
                        String title = audioItem.title;
                        Intent cacheDoneIntent = new Intent("com.wellenix.wisin.audio.action.PLAY", null, this, AudioService.class);
                        cacheDoneIntent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", itemIndex);
                        cacheDoneIntent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
                        if (cachedList != null) {
                            cacheDoneIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_ID", cachedList.className);
                        }
                        cacheDoneIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_MANAGER_PREFIX", Audio464785_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            cacheDoneIntent.putExtra("com.wellenix.wisin.extra.TITLE", title);
                        }
                        // The inner pending intent reloads the playlist file through the manager;
                        // it travels as an extra inside the outer PLAY intent for the chosen
                        // index, which is what runs when the download is done.
                        msgIntent = Audio464785_PlaylistManager.createLoadIntent(this, "Audio464785_playlist.json");
                        int reloadCode = IdGenerator.nextId();
                        PendingIntent reload = PendingIntent.getService(this, reloadCode, msgIntent, 0);
                        cacheDoneIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_LOAD_INTENT", reload);
                        reload = PendingIntent.getService(this, requestCode, cacheDoneIntent, 0);
                        if (reload != null) {
                            // A bound cache service gets the download call directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the same completion intent
                            // to the cache service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, reload);
                            } else {
                                msgIntent = new Intent("com.wellenix.wisin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", audioItem.uri);
                                msgIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY", true);
                                msgIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY_INTENT", reload);
                                startService(msgIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case CXT_RELOAD:
                if (playlist!= null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                        // Reload downloads the file again at once, without autoplay; live streams
                        // and items that are not downloadable are skipped.
                        if (cacheService != null) {
                            cacheService.downloadNow(audioItem.uri);
                        } else {
                            msgIntent = new Intent("com.wellenix.wisin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", audioItem.uri);
                            msgIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        }
                        return true;
                    }
                }
                break;
            case CXT_ABORT:
                // Aborting needs a bound cache service; without one the case does nothing.
                if (playlist!= null && cacheService!=null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case CXT_DELETE:
                if (playlist!= null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Delete goes straight to a bound cache service, or by a DELETE intent
                        // when none is bound.
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            msgIntent = new Intent("com.wellenix.wisin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", audioItem.uri);
                            startService(msgIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    //endregion

    //region PlaylistAdapter listener implementation
    @Override
    public void onItemClick(int index) {
        // A negative index is not a row and is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // The menu is built only for a valid index. The header shows the track title, and the info
        // entry is added only when the item exists; the ringtone entry also needs telephony.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = null;
        audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group id is the action and item id the playlist index, the pair
            // onContextItemSelected decodes.
            menu.add(CXT_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CXT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CXT_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }
    //endregion

    //region android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant continues with the track index saved in pendingRingtoneType; a denial or empty
        // result does nothing.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are reset after every result, including denials and codes passed to the
        // base class, so a later grant cannot act on a stale request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    //endregion

    //region Expand/save/load methods
    private void expandPlaylist() {
        // Expansion is asked of the manager with the resource ids of the four parallel arrays and
        // the playlist file name; SAVE_AFTER_EXPANDING asks it to write the result to that file as
        // well.
        Intent msgIntent = new Intent("com.wellenix.wisin.Audio464785.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio464785_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.cacheKey = "Audio464785/playlist_891764_756127_464785";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The template list goes through the manager's static slot, not the intent; the expanded
        // result is read back from the same slot in PlaylistManagerReceiver.
        Audio464785_PlaylistManager.setCurrentPlaylist(builder.toPlaylist());
        msgIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464785_track_files);
        msgIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464785_track_titles);
        msgIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio464785_track_descriptions);
        msgIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464785_track_types);
        msgIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464785_playlist.json");
        msgIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        // The spinner is stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startProgressIndicator();
    }

    private void savePlaylist() {
        // The list to save is handed over in the manager's static slot, so it is set before the
        // intent is sent; the intent only carries the file name.
        Intent msgIntent = new Intent("com.wellenix.wisin.Audio464785.PlaylistManager.action.SAVE", null, this, Audio464785_PlaylistManager.class);
        msgIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464785_playlist.json");
        Audio464785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        Intent msgIntent = new Intent("com.wellenix.wisin.Audio464785.PlaylistManager.action.LOAD", null, this, Audio464785_PlaylistManager.class);
        msgIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464785_playlist.json");
        msgIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist updated) {
        // Nothing happens when the service or the new list is null. When the service holds a list
        // that is neither equal to the activity's list nor the same list as the new one, the
        // method returns and the service keeps its own list. In every other case the new list
        // takes the service's player state, is handed to the service, and startIndex is reset to
        // 0.
        if (audioService != null && updated != null) {
            Playlist player = audioService.getPlaylist();
            if (player != null) {
                Playlist.prepareSync();
                if (!player.isEqualTo(playlist)) {
                    if (!player.isSameAs(updated)) {
                        return;
                    }
                    int updatedIndex = player.getCurrentIndex();
                    // The service list's own current index is trusted only where the new list
                    // holds the track the service is actually playing at it. Otherwise the playing
                    // item is looked up in the new list, first as the same item and then by URL.
                    // Example: the service is on index 4, but after a reload that track sits at
                    // index 6, so the lookup yields 6.
                    if (updatedIndex == -1 || !AudioItem.isSameTrack(updated.getItem(updatedIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            updatedIndex = updated.indexOfItem(audioItem);
                            if (updatedIndex == -1) {
                                updatedIndex = updated.indexOfUri(audioItem.uri);
                            }
                        } else {
                            updatedIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (updated.isValidIndex(updatedIndex)) {
                        updated.setCurrentIndex(updatedIndex);
                    }
                }
                updated.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(updated);
            audioService.startIndex = 0;
        }
    }
    //endregion

    //region UI Access/update methods
    private void refreshPlayerControls() {
        // The seek bar is looked up on every call because onStop clears it; without one nothing is
        // updated. The controls are live only when the service is on this list, and otherwise they
        // are disabled and reset to no track.
        seekBar = findViewById(R.id.seekbar);
        boolean bSet;
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status text exists, or the status is the no_track string, so a now-playing
                    // text from a broadcast is not overwritten.
                    bSet = trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track));
                    if (bSet) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    String time;
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the bar and label show 0 then.
                    // Example: position 65000 ms is shown through TimeFormat.formatTime on both
                    // bar and label.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    pos = audioService.getDuration();
                    time = pos != -1 ? TimeFormat.formatTime(pos) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // The ticker reposts itself once a second while the service plays; it is
                        // started here only for a playing track.
                        seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only while the service is on this list; the
                // time label follows any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                bSet = false;
            } else {
                // Without a service on this list the bar is disabled, and the shared block below
                // zeroes both times, shows no_track, stops the blink and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                bSet = true;
                updatePlayPauseButtons(false);
            }
            if (bSet) {
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshList() {
        // Before the layout is set up nothing can be shown, so the call returns.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only hand it the new playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, Audio464785.this, Audio464785.this, playlist, R.layout.audio_list_row_audio464785);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity-private preferences written by
        // savePlaybackState, starting at row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay needs both a list and a connected service; otherwise the request stays pending
        // for onServiceConnected.
        if (playlist!=null && audioService!=null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on a different playlist. Paused on this same list, nothing
                // restarts.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay request is used once and cleared, even when the service state kept
                // the track from starting.
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Returns the <code>SharedPreferences</code> reference specific to this activity type.
     * @return a <code>SharedPreferences</code> reference open for app preferences.
     */
    private SharedPreferences getAppPrefs() {
        // A fixed file name holds the shuffle and repeat modes, unlike the per-activity
        // getPreferences file that holds the list position.
        return getSharedPreferences("com.wellenix.wisin.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored enum name is parsed with valueOf, which throws on a name that is not a
        // RepeatMode constant. The default OFF is supplied to getString, so the later fallbacks
        // (playlist, then service, then OFF) only run when no preferences object is returned.
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode repeat = null;
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeat = audioService.getSavedRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default and the same fallback
        // order.
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode shuffle = null;
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getSavedShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Switching to SHUFFLE reshuffles the activity's list at once; switching to SEQUENTIAL
        // only changes the mode field.
        if (playlist!=null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist player = null;
        if (audioService != null) {
            player = audioService.getPlaylist();
        }
        if (player!=null) {
            player.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when it does not hold the same
                // items as the activity's list, or when the activity has no list.
                boolean needShuffle = playlist!=null ? !player.hasSameItems(playlist) : true;
                if (needShuffle) {
                    player.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();

        // commit writes synchronously, so the mode is stored before any other read of the file.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so they change the mode without a toast; the button taps pass
        // a message.
        if (msg!=null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service, the activity list and the icon are each updated before the mode is stored.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist!=null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg!=null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only re-tints the current drawable in the active color; any other mode restores
        // the shuffle drawable tinted inactive.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK switches to the repeat-one drawable; the other modes use the plain
                    // repeat drawable, active for ALL_TRACKS and inactive for OFF.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaybackState() {
        // The stored position is the first fully visible row; -1, meaning no row is fully visible,
        // is saved as row 0.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored with the
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This compares list identity only, so it is also true while the service is paused or
        // stopped on this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // Before Android 6.0 the write-settings grant came with installation, so no check is made
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony; only a reported phone
        // type of NONE turns it off.
        if (telephonyManager == null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private void showToast(String msg) {
        if (msg!=null && msg.length() > 0) {
            // One Toast is created and then reused, so quick repeated taps replace its text
            // instead of queuing new toasts.
            if (toast==null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        // The label is looked up on first use and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView!=null) {
            totalTimeView.setText(s);
        }
    }

    private void applyThemeColors(int accentColor) {
        // An accent of -1 is replaced by the primary color of the toolbar theme when that
        // attribute resolves; if it does not, activeColor keeps its previous value.
        if (accentColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, resId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        // The inactive color starts equal to the active one and becomes the theme's style tint of
        // it when the toolbar theme resolves.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getStyleTint(ThemeUtils.getThemeById(this, resId), activeColor);
        }
        // Transport buttons and text get the active color. Shuffle and repeat are reset to
        // inactive here, so the current modes show only after updateShuffleIcon and
        // updateRepeatIcon run again, as in onServiceConnected.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView!=null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView!=null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView!=null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setTrackTitleText(String s) {
        // statusText is updated even when the view cannot be found, so saves and the no_track
        // comparisons elsewhere still see the current text.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView!=null) {
            trackTitleView.setText(s);
        }
    }

    private void startProgressIndicator() {
        // With a refresh item the spinner layout replaces its action view at once; without one,
        // progressPending records the request for onCreateOptionsMenu.
        boolean needStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needStart = false;
        }
        progressPending = needStart;
    }

    private void stopProgressIndicator() {
        // Clearing progressPending also stops a menu built later from starting a spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void startSetRingtoneService(int index, int ringtoneType) {
        // Checks run in order and each failure shows a toast and returns: mounted external
        // storage, an existing playlist, a valid index with an item, a non-live track, and
        // telephony for the ringtone type. Only then is SetRingtoneService started with the item,
        // the playlist folder and the sound type.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem sound = null;
        if (playlist.isValidIndex(index)) {
            sound = playlist.getItem(index);
        }
        if (sound == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (sound.streamInfo.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent msgIntent = new Intent(this, SetRingtoneService.class);
        msgIntent.putExtra("com.wellenix.wisin.SetRingtoneService.AUDIO_ITEM", sound);
        msgIntent.putExtra("com.wellenix.wisin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        msgIntent.putExtra("com.wellenix.wisin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(msgIntent);
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        // Only the three RingtoneManager types have labels; each caller in this class passes one
        // of those constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                // Any other type is rejected with an exception instead of a blank label.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    private String describeTrack(AudioItem audioItem) {
        // Null items produce the listening_to string with an empty description.
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title!=null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist!=null && artist.length() > 0;
                boolean hasAlbum = album!=null && album.length() > 0;
                boolean hasYear = year!=null && year.length() > 0;
                // Only the parts that exist go into the brackets, comma-separated: title "Song",
                // artist "A", no album and year "1999" give "Song (A, 1999)"; with none of them
                // the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title+=artist;
                        if (hasAlbum) {
                            title+=", "+album;
                        }
                        if (hasYear) {
                            title+=", "+year;
                        }
                    } else if (hasAlbum) {
                        title+=album;
                        if (hasYear) {
                            title+=", "+year;
                        }
                    } else if (hasYear) {
                        title+=year;
                    }
                    title+=")";
                }
                desc = title;
                // Remote items add their URI after a space, so a shared text can point at the
                // stream.
                if (audioItem.isRemote()) {
                    if (desc.length() > 0) {
                        desc+=" ";
                    }
                    desc+=audioItem.uri;
                }
            } else {
                // An untitled track is described by its URI alone, or stays empty when the URI is
                // empty too.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    desc = url;
                }
            }
        }
        // The result is wrapped in the listening_to string even when desc is empty.
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    private void requestStoragePermission(int requestCode, int ringtoneType) {
        // Request code and track index are recorded first, because the permission result and the
        // explanation dialog only report the request code.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // With the grant already present, the sound is set at once and the pending values are
        // cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request waits for OK in a confirm
            // dialog; cancel, the negative button or any other choice clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                String[] perms = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio464785.this,perms, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The result arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,perms, requestCode);
            }
        } else {
            // Codes other than the three storage requests set no sound, but the pending values are
            // cleared all the same.
            switch(requestCode) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // Pending values are recorded because the settings screen returns only
        // REQUEST_SYSTEM_SETTINGS to onActivityResult, which then resumes with them.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings page is opened for this app's package; any choice but OK
                        // clears the pending request.
                        Intent info = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        info.setData(Uri.parse("package:com.wellenix.wisin"));
                        startActivityForResult(info, REQUEST_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; a separate
        // listener handles cancel.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void playTrackAt(int index) {
        // The current index is set before the list is handed to the service, so the list and the
        // play intent agree on the track.
        if (playlist!=null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is looked up through the adapter, so nothing plays when no adapter exists or
        // the index yields no item.
        AudioItem current = adapter!=null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(index) : null;
        if (current!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            final Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", index);
            startService(msgIntent);

            // The cached title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            // Bind to the audio service
            if (!serviceBound) {
                // When unbound, the same play intent is used to bind, and onServiceConnected
                // redraws the controls; when bound, they are redrawn now.
                serviceStarted = true;
                bindService(msgIntent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    // HTML related
    private boolean isNewHtml(String url) {
        // True only for a non-null URL that differs from lastBadHtml. A null URL is never
        // treated as new.
        return url!=null && !url.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        // Task state is cleared at once so a new info request can start. The dialog work is posted
        // to the handler, which was created on the main thread with the activity, so callers on
        // any thread can use this method.
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        // Without a handler nothing is shown and the progress dialog stays open.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Lines are joined with the system line separator. When the stream title is
                // non-empty, the title heading becomes the track title, a blank line and the
                // stream title; the status block lists online state, current and unique listeners,
                // peak, maximum and bitrate.
                String nl = System.getProperty("line.separator");
                String title;
                String description;
                // A result that is null or the empty download result shows only the track title
                // and an empty status block.
                if (info != null && info != DownloadResult.empty()) {
                    description = info.streamTitle();
                    if (description.length() > 0) {
                        title = item.title+nl+nl+description;
                    } else {
                        title = item.title;
                    }
                    description = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+nl;
                    description+=getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+nl;
                    description+=getString(R.string.metadata_peak_listeners, info.peakListeners)+nl;
                    description+=getString(R.string.metadata_max_listeners, info.maxListeners)+nl;
                    description+=getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    title = item.title;
                    description="";
                }
                trackInfoTitle = title;
                trackInfoShoutcast = description;
                // Artist, album and year are set to "", so onPrepareDialog hides their rows; the
                // description comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new info dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }
    //endregion

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        String s = "Audio";
        return s.toLowerCase()+"_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio464785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the one static ParentReachability instance with the "material"
        // theme name.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void stopTitleBlink() {
        // The blinker toggles the current-time label, so stopping it forces that label visible
        // again; nothing happens before the label has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this list; exactly one of the two buttons is visible
        // after each call.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();

    /**
     * Dialog ids go to showDialog and removeDialog and are looked up in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Activity-result code for the write-settings screen; the three permission codes come back
     * through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    /**
     * CXT_* values are context-menu group ids and must stay distinct from each other, since
     * onContextItemSelected switches on them.
     */
    private static final int CXT_RINGTONE = 1;
    private static final int CXT_NOTIFICATION = 2;
    private static final int CXT_ALARM = 3;
    private static final int CXT_SHARE = 4;
    private static final int CXT_INFO = 6;
    private static final int CXT_DOWNLOAD = 11;
    private static final int CXT_RELOAD = 12;
    private static final int CXT_ABORT = 13;
    private static final int CXT_SELECT = 14;
    private static final int CXT_OPEN = 15;
    private static final int CXT_PAUSE = 16;
    private static final int CXT_STOP = 17;
    private static final int CXT_RESET = 18;
    private static final int CXT_DELETE = 19;

    /**
     * -1 until onCreate resolves the default station id.
     */
    int fallbackTitleId = -1;

    //region Audio service connection
    private int pendingRequestCode = -1;
    /**
     * -1 means no sound request is pending. pendingRingtoneType holds the playlist index of the
     * chosen track, while the RingtoneManager type is taken from the request code when the request
     * resumes.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    // set while the activity is being retained across a configuration change
    private boolean retainingConfig;

    // display rotation when the activity was created
    private int lastRotation = -1;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Connection to the audio service.
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Connecting gives the activity its service reference and redraws the controls, and
            // the blink starts when the service is paused on this list.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (titleBlinker!=null) {
                    titleBlinker.start();
                }
            }
            if (playlist!=null && audioService!=null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks receives this list. When it already plays the same
                // list, the activity adopts the service's instance so both work on one object, and
                // the adapter shows that instance.
                if (servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay is handled here when the list existed before the service connected;
                // serviceBound is now true, so playTrackAt redraws the controls instead of binding
                // again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }
            // Icons are reapplied last, after applyThemeColors may have tinted both as inactive.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    //endregion

    //region Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cache service is pointed at one data file and then asked to preload a second,
            // named after this activity.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            String selectedFile = "audio_cache.dat";
            cacheService.selectFile(selectedFile);
            selectedFile = "Audio464785_cache.dat";
            cacheService.preload(selectedFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache task reference is dropped with the connection.
            mediaTask = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheControl mediaTask;
    //endregion

    //region data members
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean playlistExpandable;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Each tick flips the current-time label between visible and invisible, giving a blink while
     * paused; stopTitleBlink leaves it visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;

    private boolean playFirstOnLoad;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean titleVisible = false;

    /**
     * Set only while the menu shows the refresh item; null when that item was removed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshPending;

    /**
     * Created on the main thread with the activity, so posted runnables run on the main looper,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Playlist index to start once the list and service are both ready; -1 when none is requested.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Content view of the track info dialog, kept so its children can be bound and its scroll
     * offset saved.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * volatile, so a write from one thread is seen by reads on another; saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when info is requested, cleared when it is shown, cancelled or the activity is
     * destroyed; saved in the bundle while set.
     */
    AudioItem pendingItem;
    /**
     * The running info loader; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    InfoLoadTask infoTask;

    private int toolbarColor;

    /**
     * Runs once a second while the service plays, moving the bar and label; it ends when the
     * service is gone, the seek bar is cleared, or playback stops.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.formatTime(pos));
            } else {
                // A position of -1 is clamped by the bar to its minimum, and the label shows 0:00.
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled; saved so restoration and
     * the playlist load know the dialog was open.
     */
    boolean showingTrackInfo;
    //endregion

    //region Private classes
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.wellenix.wisin.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.wellenix.wisin.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each manager result is told apart by its action string; the same strings are
            // registered in onStart.
            String action = intent.getAction();
            if ("com.wellenix.wisin.Audio464785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, since it compares the service's list with
                // the old one; true also when the service has no list.
                boolean isMatchingPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The loaded list comes from the manager's static slot and takes the stored modes,
                // so a file saved with other modes does not override the user's choice.
                final Playlist updated = Audio464785_PlaylistManager.getCurrentPlaylist();
                if (updated!=null) {
                    playlist = updated;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager; then the service is
                    // given it if it was on the old list, and the controls are redrawn.
                    savePlaylist();
                    if (isMatchingPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.wellenix.wisin.Audio464785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load triggers a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.wellenix.wisin.Audio464785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save and the control refresh; the spinner
                // stops even when no list came back.
                boolean isMatchingPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
                final Playlist updated = Audio464785_PlaylistManager.getCurrentPlaylist();
                if (updated!=null) {
                    playlist = updated;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isMatchingPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops here even when the manager returned no list.
                stopProgressIndicator();
            } else if ("com.wellenix.wisin.Audio464785.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.wellenix.wisin.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so a second screen using the same
            // service does not disturb this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.wellenix.wisin.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.wellenix.wisin.extra.STATE");
                intent.getIntExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlayerState constant.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch(state) {
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Preparing shows the pause button before audio starts and zeroes the progress
                    // display.
                    case Preparing:
                        if (audioService!=null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the display and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn for every state so each one shows its current play status.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.wellenix.wisin.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar!=null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.wellenix.wisin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.formatTime(pos));
                }
            } else if ("com.wellenix.wisin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.wellenix.wisin.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no_track string.
                if (nowPlaying == null || nowPlaying.length()==0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // when stopped, clear any stale playback status information
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.wellenix.wisin.broadcast.ERROR".equals(action)) {
                // Errors replace the title text with the service's message when one is sent.
                String message = intent.getStringExtra("com.wellenix.wisin.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Background task that brings the cache state of each track in line with the files on disk
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * doInBackground and onPostExecute use this reference without a null check, so it must be
         * set before execute.
         */
        Audio464785 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // One pass over the list brings each cache entry in line with its file and with the
            // player, and reports whether anything changed so the rows are redrawn only then.
            boolean hasChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // canUpdate requires Wi-Fi; every file check below includes it, so without Wi-Fi
                // completed entries are marked incomplete and downloaded entries are reset to
                // NONE.
                boolean canUpdate = NetworkUtils.isWifiConnected();
                boolean isOnline = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, isSameList is false, so the
                    // current-track branch at the end of the loop is skipped and stale PLAYING or
                    // STREAMING entries are set to STOPPED.
                    AudioItem currentAudio = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    // The loop checks for cancellation on each track, so onStop's cancel ends it
                    // early.
                    for (int i=0; i < max && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem==null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.isSameTrackAs(currentAudio);
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.completed) {
                                // A completed entry stays completed only when a file name exists
                                // and its file is present.
                                boolean canAccess = canUpdate && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                if (!canAccess) {
                                    activity.cacheService.setCompleted(url, false);
                                    hasChanged = true;
                                }
                            } else {
                                // A DOWNLOADED entry not yet marked completed becomes completed
                                // when its file is found, and falls back to NONE otherwise.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canAccess = canUpdate && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (canAccess) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                            // The state is read from the item fetched at the top of this
                            // iteration.
                            CacheItem.CacheState state = item.state;
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.streamInfo.isLive()) {
                                        activity.cacheService.downloadNow(audioItem.uri);
                                    }
                                }
                            } else {
                                // A playing or streaming mark on any track that is not the
                                // service's current one is turned into STOPPED.
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSameList || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }
                        }
                        // The service's current track takes STREAMING or PLAYING while playing and
                        // PAUSED while paused; stopped leaves its entry as is.
                        if (isSameList && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                hasChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                hasChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; queued downloads and play marks
                    // are left alone.
                    int max = activity.playlist.size();
                    for (int i=0; i < max && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem==null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.cacheService.isDownloaded(url)) {

                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.completed) {
                                boolean canAccess = canUpdate && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                if (!canAccess) {
                                    activity.cacheService.setCompleted(url, false);
                                    hasChanged = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canAccess = canUpdate && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (canAccess) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            }
            // The boxed flag is what onPostExecute reads.
            return new Boolean(hasChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    //endregion

}
