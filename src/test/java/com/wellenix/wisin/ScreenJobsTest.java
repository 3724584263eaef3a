/*
 * Drives the screens through ScreenHost the way a user would: buttons, the options menu, a row's
 * context menu, dialogs, the seek bar and permission answers. It then checks the playback service,
 * shared preferences, toasts and started intents. Each test gets a fresh StubServer on port 8080
 * serving src/main/assets, and a host given the ringtone service's two broadcast actions, which
 * await uses later. Tests that stop or replace the server start another one, so stop() always has
 * one to stop. Most interactions go through click or choose, which settle the host afterwards so
 * the screen's and the service's posted work finishes before the assertions run.
 */
package com.wellenix.wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellenix.wisin.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.lang.reflect.Proxy;

/** What a person does on the screens, each job on a screen that offers it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	/**
	 * Some tests replace this mid-test; stop() stops whichever instance is current.
	 */
	private StubServer server;
	private ScreenHost host;

	@Before
	public void start() throws Exception {
		server=new StubServer(8080, new File("src/main/assets")).start();
		host=new ScreenHost("com.wellenix.wisin.SetRingtoneService.RINGTONE_SET", "com.wellenix.wisin.SetRingtoneService.ERROR");
		// the device's shared storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Settling after the click lets the handler's posted work and the service's reaction land
	 * before the caller asserts.
	 */
	private void click(int id) throws Exception {
		host.screen.get().findViewById(id).performClick();
		host.settle();
	}

	private String text(int id) {
		return ((TextView)host.screen.get().findViewById(id)).getText().toString();
	}

	/**
	 * A new menu goes through the screen's create and prepare callbacks, so checked states reflect
	 * the current modes. Its items are what the tests pass to onOptionsItemSelected.
	 */
	private Menu optionsMenu() {
		Menu menu=new MenuBuilder(host.screen.get());
		host.screen.get().onCreateOptionsMenu(menu);
		host.screen.get().onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void theButtonsPlayPauseSkipAndStop() throws Exception {
		host.open(Audio464778.class);
		host.awaitRows();
		// a fresh launch of this screen starts its first track
		host.play();
		// The title is read from the service rather than from a view, so this proves the first
		// track itself is playing.
		assertEquals("Morning Chime", host.audio.getTrackTitle());
		assertEquals(View.VISIBLE, host.screen.get().findViewById(R.id.pause).getVisibility());

		// Pausing hides the pause button and shows play; pressing play restarts the service.
		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, host.screen.get().findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(host.audio.isPlaying());

		// Each skip is followed by play(), so the title view is read only once the service plays
		// the new track.
		click(R.id.next);
		host.play();
		assertEquals("Evening Tone", text(R.id.track_title));
		click(R.id.prev);
		host.play();
		assertEquals("Morning Chime", text(R.id.track_title));

		// Stop is only in the options menu; afterwards the play button shows again.
		host.screen.get().onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
		host.settle();
		assertTrue(host.audio.isStopped());
		assertEquals(View.VISIBLE, host.screen.get().findViewById(R.id.play).getVisibility());
	}

	/** The entries the screen puts in a row's context menu. */
	private Menu contextMenu(int position) {
		Menu menu=new MenuBuilder(host.screen.get());
		// ContextMenu's own methods, such as the header setters, return the proxy so chained calls
		// work. Every Menu method, such as add, goes to the MenuBuilder, whose items the caller
		// then inspects.
		ContextMenu contextMenu=(ContextMenu)Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
				(proxy, method, args) -> (method.getDeclaringClass()==ContextMenu.class) ? proxy : method.invoke(menu, args));
		((PlaylistAdapter.ContextMenuListener)host.screen.get()).onCreateContextMenu(contextMenu, position);
		return menu;
	}

	/**
	 * Entries are matched by their displayed title, taking the first whose title equals the
	 * resource string; if none matches, it fails with the missing title.
	 */
	private void choose(int position, int titleRes) throws Exception {
		Menu menu=contextMenu(position);
		String title=host.app.getString(titleRes);
		for(int i=0; i<menu.size(); i++) {
			if(title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				host.screen.get().onContextItemSelected(menu.getItem(i));
				host.settle();
				return;
			}
		}
		throw new AssertionError("no entry "+title);
	}

	private String dialogText(int id) {
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Polls up to 2000 times, at least 10 s of sleeping, because the info dialog appears only
	 * after background work. On timeout it returns quietly and the dialog assertions that follow
	 * fail.
	 */
	private void awaitDialog() throws Exception {
		for(int i=0; i<2000&&!(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			host.settle();
			Thread.sleep(5);
		}
	}

	/**
	 * Artist and album are registered for the row's URI before the screen opens. No year is
	 * registered, so the year view must be GONE.
	 */
	private void showsTheTagsOf(Class<? extends android.app.Activity> type, int row, String uri, String title) throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wisin");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
		host.open(type);
		host.awaitRows();

		choose(row, R.string.audio_context_menu_track_info);
		awaitDialog();

		assertEquals(title, dialogText(R.id.title_text));
		assertEquals("Wisin", dialogText(R.id.artist_text));
		assertEquals("Samples", dialogText(R.id.album_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_text).getVisibility());
	}

	@Test
	public void trackInfoShowsAFilesTags() throws Exception {
		showsTheTagsOf(Audio464786.class, 1, "http://localhost:8080/files/track2.mp3", "Evening Tone (download)");
	}

	@Test
	public void trackInfoOfScreen464779GoesThroughItsOwnListeners() throws Exception {
		showsTheTagsOf(Audio464779.class, 0, "http://localhost:8080/files/track1.mp3", "Morning Chime (download)");
	}

	@Test
	public void trackInfoOfScreen464783GoesThroughItsOwnListeners() throws Exception {
		// On this screen row 1 is expected to show the title Episode 2 rather than a download
		// title.
		showsTheTagsOf(Audio464783.class, 1, "http://localhost:8080/files/track2.mp3", "Episode 2");
	}

	@Test
	public void setsATrackAsTheRingtoneAfterAskingForStorage() throws Exception {
		// The media provider is registered under the media authority so the service's insert is
		// recorded. WRITE_SETTINGS is granted up front, so the only prompt is for storage.
		SetRingtoneServiceTest.MediaProvider media=Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		Audio464786 screen=host.open(Audio464786.class);
		host.awaitRows();

		// Choosing ringtone first asks for WRITE_EXTERNAL_STORAGE. The grant is then fed back
		// through onRequestPermissionsResult with the same request code, as the system would.
		choose(2, R.string.audio_context_menu_ringtone);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// Waiting for RINGTONE_SET ensures the insert and the default-ringtone change have
		// happened before they are read.
		host.await("com.wellenix.wisin.SetRingtoneService.RINGTONE_SET");

		assertEquals("Morning Chime", media.inserted.get(0).getAsString(MediaStore.MediaColumns.TITLE));
		// The default ringtone must point at the inserted row, which has id 1 here.
		assertEquals("content://media/external/audio/media/1",
				String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE)));
	}

	@Test
	public void aLiveStreamIsRefusedAsARingtone() throws Exception {
		// Both permissions are granted, so the refusal can only come from row 0 being a live
		// stream; no service may be started.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.open(Audio464786.class);
		host.awaitRows();

		choose(0, R.string.audio_context_menu_alarm_sound);

		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void withoutItsFeedAScreenHasNoPlaylistUntilRefreshed() throws Exception {
		// With the server down the feed can't be fetched. A hundred settles give the screen time
		// to give up before next is pressed.
		server.stop();
		host.open(Audio464785.class);
		for(int i=0; i<100; i++) {
			host.settle();
		}

		// Next with no playlist shows the error_no_playlist toast.
		click(R.id.next);
		assertEquals(host.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		// A server on the same port plus a refresh from the options menu loads the two feed
		// episodes.
		server=new StubServer(8080, new File("src/main/assets")).start();
		host.screen.get().onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
		RecyclerView rows=host.awaitRows();
		// the feed's two episodes and the bundled chime
		assertEquals(3, rows.getAdapter().getItemCount());
	}

	@Test
	public void afterARefreshTheRowOfThePlayingEpisodeIsMarkedAndNextGoesOnFromIt() throws Exception {
		server.stop();
		// The feed is served from a temporary folder of copies of one sample file, so the test
		// decides which episodes exist by their file names.
		java.nio.file.Path folder=java.nio.file.Files.createTempDirectory("feed");
		java.nio.file.Path sample=new File("src/main/assets/track1.mp3").toPath();
		for(String name : new String[] {"track1.mp3", "track2.mp3", "zeta.mp3"}) {
			java.nio.file.Files.copy(sample, folder.resolve(name));
		}
		server=new StubServer(8080, folder.toFile()).start();
		host.open(Audio464783.class);
		// Row 1 is expected to play track2.mp3.
		host.awaitRows().getChildAt(1).performClick();
		host.play();
		assertEquals("http://localhost:8080/files/track2.mp3", host.audio.getCurrentItem().uri);

		// a new episode now comes first in the feed
		java.nio.file.Files.copy(sample, folder.resolve("omega.mp3"));
		host.screen.get().onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
		RecyclerView rows=host.awaitRows();
		// The refresh may first show the old three rows, so settling continues for up to 30 s
		// until the fourth, omega.mp3, arrives.
		for(long end=System.currentTimeMillis()+30000; rows.getAdapter().getItemCount()<4&&System.currentTimeMillis()<end; Thread.sleep(10)) {
			host.settle();
		}
		// Laying out again makes the children show the refreshed adapter before their status views
		// are read.
		host.layOut();
		String marked=null;
		// The marked row is the one whose status view is visible. Its description holds the file
		// name, which must still be track2.mp3 after the new episode shifted the rows.
		for(int i=0; i<rows.getChildCount(); i++) {
			if(rows.getChildAt(i).findViewById(R.id.status).getVisibility()==View.VISIBLE) {
				marked=((TextView)rows.getChildAt(i).findViewById(R.id.description)).getText().toString();
			}
		}
		assertEquals("track2.mp3", marked);

		// Next is expected to go on from the playing episode to zeta.mp3.
		click(R.id.next);
		host.play();
		assertEquals("http://localhost:8080/files/zeta.mp3", host.audio.getCurrentItem().uri);
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
		host.open(Audio464785.class);
		host.awaitRows();
		// Both modes are stored as enum names in the screen's preferences file, under
		// PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences modes=host.app.getSharedPreferences("com.wellenix.wisin.AudioActivity", 0);

		click(R.id.indicator_shuffle);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		// The first repeat click gives ONE_TRACK and the second ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

		// A menu built after the indicator clicks shows both modes checked, so the menu and the
		// indicators read the same stored state.
		Menu menu=optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		// Menu choices write the same preferences, and the service's saved repeat mode follows
		// them.
		host.screen.get().onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
		host.screen.get().onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		assertEquals("OFF", modes.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getSavedRepeatMode());
	}

	@Test
	public void trackInfoShowsALiveStreamsStatistics() throws Exception {
		host.open(Audio464787.class);
		RecyclerView rows=host.awaitRows();
		// The live stream is taken to be the last row.
		int stream=rows.getAdapter().getItemCount()-1;

		choose(stream, R.string.audio_context_menu_track_info);
		awaitDialog();

		// the stand-in server streams to nobody yet and names the file it streams
		assertTrue(dialogText(R.id.title_text).startsWith("Live Radio"));
		// The status text is five lines joined by newlines in this order, with the figures the
		// StubServer reports for its stream.
		assertEquals(host.app.getString(R.string.metadata_status_online)+"\n"
				+host.app.getString(R.string.metadata_current_listeners, 0, 0)+"\n"
				+host.app.getString(R.string.metadata_peak_listeners, 0)+"\n"
				+host.app.getString(R.string.metadata_max_listeners, 32)+"\n"
				+host.app.getString(R.string.metadata_bitrate, 32), dialogText(R.id.shoutcast_text));
	}

	@Test
	public void sharesThePlayingTrackAndSeeksInIt() throws Exception {
		Audio464787 screen=host.open(Audio464787.class);
		RecyclerView rows=host.awaitRows();
		// Every track in ScreenHost lasts 60000 ms, so the total time reads 1:00.
		rows.getChildAt(2).performClick();
		host.play();
		assertEquals("1:00", text(R.id.time_total));

		SeekBar seekBar=(SeekBar)screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would, to seek to 30000
		// ms. The position is checked as at least that because playback keeps moving.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertTrue(host.audio.getPosition()>=30000);

		// Sharing the playing track sends the listening_to text, then a space and the file's URI.
		screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
		Intent shared=shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(host.app.getString(R.string.listening_to, "Morning Chime (download)")+" http://localhost:8080/files/track1.mp3",
				shared.getStringExtra(Intent.EXTRA_TEXT));

		screen.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
		assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upReturnsToTheStartScreen() throws Exception {
		Audio464787 screen=host.open(Audio464787.class);

		// The action bar shows the up arrow. Selecting home starts the start screen and finishes
		// this one.
		assertTrue((screen.getSupportActionBar().getDisplayOptions()&ActionBar.DISPLAY_HOME_AS_UP)!=0);
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		server.stop();
		AtomicInteger asked=new AtomicInteger();
		// A plain server on the same port answers every request with 404 and counts the requests.
		HttpServer plain=HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		plain.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		plain.start();
		try {
			host.open(Audio464778.class);
			host.awaitRows();
			// The info dialog is opened twice, yet exactly one request may reach the server in the
			// whole test, so the missing status page is remembered. The status text is GONE both
			// times.
			for(int i=0; i<2; i++) {
				choose(2, R.string.audio_context_menu_track_info);
				awaitDialog();
				assertEquals("Live Radio", dialogText(R.id.title_text));
				assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
				// Dismissing and resetting clears the latest dialog, so the second awaitDialog
				// waits for a new one instead of returning on the first.
				ShadowDialog.getLatestDialog().dismiss();
				ShadowDialog.reset();
			}
			assertEquals(1, asked.get());
		} finally {
			// Stopping the plain server frees port 8080 before a StubServer starts again for
			// stop().
			plain.stop(0);
			server=new StubServer(8080, new File("src/main/assets")).start();
		}
	}

	/** The visibilities of the current time over two seconds of ticks. */
	private java.util.Set<Integer> timeVisibilities() {
		// Takes eight samples 250 ms of looper time apart, covering 2 s, and collects each
		// distinct visibility.
		java.util.Set<Integer> seen=new java.util.HashSet<Integer>();
		for(int i=0; i<8; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
			seen.add(host.screen.get().findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	@Test
	public void theCurrentTimeBlinksOnlyWhilePaused() throws Exception {
		host.open(Audio464787.class);
		RecyclerView rows=host.awaitRows();
		rows.getChildAt(2).performClick();
		host.play();
		// While playing, the current time stays visible, so the set holds only VISIBLE.
		assertEquals(java.util.Collections.singleton(View.VISIBLE), timeVisibilities());

		click(R.id.pause);
		// While paused, at least one sample is INVISIBLE.
		assertTrue(timeVisibilities().contains(View.INVISIBLE));

		click(R.id.play);
		host.play();
		assertEquals(java.util.Collections.singleton(View.VISIBLE), timeVisibilities());

		// leaving the screen while paused ends the blink
		click(R.id.pause);
		// After the screen is destroyed while paused, the view stays VISIBLE, so the blinking no
		// longer runs.
		host.screen.pause().stop().destroy();
		assertEquals(java.util.Collections.singleton(View.VISIBLE), timeVisibilities());
	}

	@Test
	public void sharesARowAndAsksToChangeSystemSettingsBeforeSettingASound() throws Exception {
		Audio464786 screen=host.open(Audio464786.class);
		host.awaitRows();

		// Share from a row's menu sends that row's title and its file URL.
		choose(1, R.string.audio_context_menu_share);
		Intent shared=shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Evening Tone (download)"));
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8080/files/track2.mp3"));

		// the user has not let the app change system settings
		shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// With the write-settings op set to errored, choosing notification sound shows a dialog.
		// Its positive button opens the system's write-settings screen for this package.
		choose(2, R.string.audio_context_menu_notification_sound);
		AlertDialog ask=(AlertDialog)ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings=shadowOf(screen).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.wellenix.wisin", settings.getDataString());
	}
}
