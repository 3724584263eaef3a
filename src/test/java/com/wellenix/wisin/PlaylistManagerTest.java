/*
 * Parameterized Robolectric tests that run every case against six PlaylistManager classes, each
 * found by name from a screen number. LOAD, SAVE, EXPAND and CANCEL intents go through
 * Robolectric's IntentService controller. Results are read from the recorded broadcasts, from the
 * manager's static current playlist reached by reflection, and from the STATUS string in the
 * manager's preferences. The current playlist is static and outlives a test, so it is cleared
 * before and after each one.
 */
package com.wellenix.wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.wellenix.wisin.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the six PlaylistManagers, driven with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA="com.wellenix.wisin.PlaylistManager.extra.";
	private StubServer server;

	@ParameterizedRobolectricTestRunner.Parameters(name="{0}")
	public static Collection<Object[]> managers() {
		// Each row is one screen number. The class name and the action, broadcast and preferences
		// prefixes are all derived from it.
		return Arrays.asList(new Object[][] {{"464778"}, {"464779"}, {"464783"}, {"464785"}, {"464786"}, {"464787"}});
	}

	private final String screen;
	private final Class<? extends IntentService> manager;
	private final String prefix;
	private List<Intent> broadcasts;
	private Application context;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String screen) throws ClassNotFoundException {
		this.screen=screen;
		// Screen 464779 gives com.wellenix.wisin.Audio464779_PlaylistManager. A screen without
		// such a class fails here with ClassNotFoundException.
		this.manager=(Class<? extends IntentService>)Class.forName("com.wellenix.wisin.Audio"+screen+"_PlaylistManager");
		this.prefix="com.wellenix.wisin.Audio"+screen+".PlaylistManager.";
	}

	@Before
	public void listen() throws Exception {
		// The port is fixed at 8080 because the expanded playlist's expected uris name
		// localhost:8080.
		server=new StubServer(8080, new File("src/main/assets")).start();
		String broadcast=prefix+"broadcast.";
		ServiceHost host=new ServiceHost(broadcast+"PLAYLIST_LOADED", broadcast+"PLAYLIST_NOT_LOADED", broadcast+"PLAYLIST_EXPANDED",
				broadcast+"PLAYLIST_SAVED", broadcast+"ERROR");
		context=host.app;
		broadcasts=host.broadcasts;
		setCurrentPlaylist(null);
	}

	@After
	public void forget() throws Exception {
		server.stop();
		setCurrentPlaylist(null);
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		// getDeclaredMethod finds only methods that the manager class itself declares, and invoke
		// with a null receiver requires them to be static.
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	private Playlist getCurrentPlaylist() throws Exception {
		return (Playlist)manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private Intent request(String action) {
		// Every request names the screen's playlist file in FILENAME, for example
		// Audio464778_playlist.json.
		return new Intent(prefix+"action."+action, null, context, manager)
				.putExtra(EXTRA+"FILENAME", "Audio"+screen+"_playlist.json");
	}

	private IntentService handle(Intent intent) {
		// create and handleIntent run onHandleIntent synchronously. Idling the main looper then
		// runs anything the manager posted to the main thread before the test checks the results.
		IntentService service=Robolectric.buildIntentService(manager, intent).create().handleIntent().get();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private String status() {
		// STATUS holds a PlaylistStatus name, read from preferences named after the manager's
		// prefix without its trailing dot.
		return context.getSharedPreferences("com.wellenix.wisin.Audio"+screen+".PlaylistManager", 0).getString("STATUS", null);
	}

	private Intent lastBroadcast() {
		// Callers expect at least one broadcast; with none, get(-1) throws.
		return broadcasts.get(broadcasts.size()-1);
	}

	private Playlist builtPlaylist() {
		Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder("com.wellenix.wisin.Audio"+screen, "Audio"+screen+"/key");
		return builder.addTracks(context, R.array.Audio464778_track_files, R.array.Audio464778_track_titles,
				R.array.Audio464778_track_descriptions, R.array.Audio464778_track_types).toPlaylist();
	}

	private void save(Playlist playlist) throws Exception {
		// SAVE writes the manager's current playlist, so the playlist must be set there first.
		setCurrentPlaylist(playlist);
		handle(request("SAVE"));
		assertEquals(prefix+"broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		assertEquals("SAVED", status());
	}

	@Test
	public void loadsASavedFreshFile() throws Exception {
		Playlist saved=builtPlaylist();
		saved.setCurrentIndex(2);
		save(saved);
		setCurrentPlaylist(null);

		// A maximum age of one day (86400000 ms) makes the file written moments ago FRESH.
		handle(request("LOAD").putExtra(EXTRA+"MAX_AGE_MILLISECS", 86400000L));

		assertEquals(prefix+"broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals(saved.className, lastBroadcast().getStringExtra(EXTRA+"PLAYLIST_ID"));
		assertEquals("FRESH", status());
		Playlist loaded=getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(saved));
		assertEquals("Evening Tone", loaded.getItem(1).title);
	}

	@Test
	public void doesNotLoadAStaleFile() throws Exception {
		save(builtPlaylist());
		// A 30 ms sleep against a 10 ms maximum age makes the file too old, so it is reported
		// STALE and not loaded.
		Thread.sleep(30);

		handle(request("LOAD").putExtra(EXTRA+"MAX_AGE_MILLISECS", 10L));

		assertEquals(prefix+"broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA+"STATUS"));
	}

	@Test
	public void reportsAMissingFileAsNotFoundAndAnUnreadableOneAsAnError() throws Exception {
		context.deleteFile("Audio"+screen+"_playlist.json");

		handle(request("LOAD"));

		assertEquals(prefix+"broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		// A missing file is NOT_FOUND. The truncated JSON written below must give ERROR_LOADING,
		// both in the broadcast and in preferences.
		assertEquals("NOT_FOUND", status());

		try(java.io.OutputStream out=context.openFileOutput("Audio"+screen+"_playlist.json", 0)) {
			out.write("{\"items\": [".getBytes("UTF-8"));
		}
		handle(request("LOAD"));

		assertEquals(prefix+"broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA+"STATUS"));
		assertEquals("ERROR_LOADING", status());
	}

	private Intent expandRequest() {
		// Every manager is given the Audio464787 arrays as the list to expand, and is asked to
		// save once expansion is done.
		return request("EXPAND")
				.putExtra(EXTRA+"FILES_RES_ID", R.array.Audio464787_track_files)
				.putExtra(EXTRA+"TITLES_RES_ID", R.array.Audio464787_track_titles)
				.putExtra(EXTRA+"DESCRIPTIONS_RES_ID", R.array.Audio464787_track_descriptions)
				.putExtra(EXTRA+"TRACK_TYPES_RES_ID", R.array.Audio464787_track_types)
				.putExtra(EXTRA+"SAVE_AFTER_EXPANDING", true);
	}

	private Playlist shell() {
		// The shell holds no tracks, only the class name, cache key and ALL_TRACKS repeat mode,
		// which the expansion must keep.
		Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(context);
		builder.className="com.wellenix.wisin.Audio"+screen;
		builder.cacheKey="Audio"+screen+"/playlist";
		builder.repeatMode=Playlist.RepeatMode.ALL_TRACKS;
		return builder.toPlaylist();
	}

	@Test
	public void expandsAFeedIntoItsEpisodesAndSavesThem() throws Exception {
		Playlist shell=shell();
		setCurrentPlaylist(shell);

		handle(expandRequest());

		assertEquals("SAVED", status());
		Playlist expanded=getCurrentPlaylist();
		assertTrue(expanded.isSameAs(shell));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		// the feed's two episodes, then the file and the stream of the list
		assertEquals(4, expanded.size());
		assertEquals("Episode 1", expanded.getItem(0).title);
		// Index 1 checks the list's file by uri and kind, and index 3 checks the stream's kind.
		assertEquals("http://localhost:8080/files/track2.mp3", expanded.getItem(1).uri);
		assertEquals(AudioItem.Kind.FILE, expanded.getItem(1).streamInfo);
		assertEquals(AudioItem.Kind.STREAM, expanded.getItem(3).streamInfo);
		boolean announced=false;
		// A save follows the expansion, so PLAYLIST_EXPANDED need not be the last broadcast, and
		// every recorded one is searched.
		for(Intent broadcast : broadcasts) {
			announced|=broadcast.getAction().equals(prefix+"broadcast.PLAYLIST_EXPANDED")
					&&shell.className.equals(broadcast.getStringExtra(EXTRA+"PLAYLIST_ID"));
		}
		assertTrue(announced);

		setCurrentPlaylist(null);
		// Loading the saved file back shows that the expanded list reached disk.
		handle(request("LOAD"));
		assertTrue(getCurrentPlaylist().isEqualTo(expanded));
	}

	@Test
	public void anUnreadableFeedIsAnExpansionError() throws Exception {
		setCurrentPlaylist(shell());
		// With the server stopped, reading the feed fails. The finally restarts the server so that
		// forget can stop it again.
		server.stop();
		try {
			handle(expandRequest());
		} finally {
			server=new StubServer(8080, new File("src/main/assets")).start();
		}

		assertEquals("ERROR_EXPANDING", status());
		assertEquals(prefix+"broadcast.ERROR", lastBroadcast().getAction());
	}

	@Test
	public void aCancelledManagerExpandsNothing() throws Exception {
		Playlist shell=shell();
		setCurrentPlaylist(shell);
		IntentServiceController<? extends IntentService> controller=Robolectric.buildIntentService(manager, expandRequest()).create();
		// CANCEL reaches the same instance before handleIntent runs the pending EXPAND, so the
		// expansion must find itself cancelled.
		controller.get().onStartCommand(request("CANCEL"), 0, 1);

		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		boolean cancelled=false;
		for(Intent broadcast : broadcasts) {
			// Neither an expansion success nor ERROR_EXPANDING may be broadcast, and a
			// CANCELLED_EXPANDING status must appear.
			assertFalse(broadcast.getAction().endsWith("PLAYLIST_EXPANDED"));
			assertFalse("ERROR_EXPANDING".equals(broadcast.getStringExtra(EXTRA+"STATUS")));
			cancelled|="CANCELLED_EXPANDING".equals(broadcast.getStringExtra(EXTRA+"STATUS"));
		}
		assertTrue(cancelled);
		assertEquals("CANCELLED_EXPANDING", status());
		// assertSame requires the very same shell object, so a cancelled expansion must not
		// replace the current playlist.
		assertSame(shell, getCurrentPlaylist());
	}
}
