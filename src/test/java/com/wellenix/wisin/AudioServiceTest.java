/*
 * Robolectric tests of AudioService playback. ShadowMediaPlayer makes every source last 3000 ms,
 * and the service is given a playlist built from the Audio464778 resource arrays. Tests send PLAY,
 * PAUSE, NEXT, PREVIOUS and STOP start commands, then advance the main looper's clock with idleFor
 * instead of waiting. Results are read back from the service, from the playlist's index and
 * playerState, and from the last STATE_CHANGED broadcast that ServiceHost recorded. The assertions
 * expect track 0 "Morning Chime", track 1 "Evening Tone", and track 2 to be a live stream.
 */
package com.wellenix.wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Playback as the screens drive it: a playlist handed over, then the service's actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String ACTION="com.wellenix.wisin.audio.action.";
	private static final String EXTRA="com.wellenix.wisin.extra.";
	private static final String STATE_CHANGED="com.wellenix.wisin.broadcast.STATE_CHANGED";
	/** Every track lasts three seconds. */
	private static final int DURATION=3000;

	private ServiceHost host;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void start() {
		// the device's media framework: any source plays for three seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 50));
		host=new ServiceHost(STATE_CHANGED, "com.wellenix.wisin.broadcast.POSITION_CHANGED",
				"com.wellenix.wisin.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.wellenix.wisin.broadcast.ERROR");
		service=host.adopt(Robolectric.buildService(AudioService.class).create().get());
		playlist=new Playlist.PlaylistBuilder("com.wellenix.wisin.Audio464778", "Audio464778/key")
				.addTracks(host.app, R.array.Audio464778_track_files, R.array.Audio464778_track_titles,
						R.array.Audio464778_track_descriptions, R.array.Audio464778_track_types).toPlaylist();
		service.setPlaylist(playlist);
	}

	private void send(String action) {
		// Start commands go straight to onStartCommand with start id 1. Nothing runs further until
		// the looper is advanced.
		service.onStartCommand(new Intent(ACTION+action), 0, 1);
	}

	private void play(int index) {
		service.onStartCommand(new Intent(ACTION+"PLAY").putExtra(EXTRA+"TRACK_INDEX", index), 0, 1);
	}

	private void idleFor(int millis) {
		// Advances Robolectric's main-looper clock so that posted messages and player callbacks
		// due in that span run at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String lastState() {
		String state=null;
		// Walks all recorded broadcasts in order and keeps the STATE of the last STATE_CHANGED.
		// The result is null when none was sent.
		for(Intent intent : host.broadcasts) {
			if(intent.getAction().equals(STATE_CHANGED)) {
				state=intent.getStringExtra(EXTRA+"STATE");
			}
		}
		return state;
	}

	@Test
	public void playsATrackOfThePlaylist() {
		play(1);
		idleFor(10);
		assertEquals("Preparing", lastState());
		assertEquals("Evening Tone", service.getTrackTitle());

		idleFor(100);

		assertEquals("Playing", lastState());
		assertTrue(service.isPlaying());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(DURATION, service.getDuration());
		assertFalse(service.isStreaming());
	}

	@Test
	public void pausesAndResumesTheSameTrack() {
		play(0);
		idleFor(1000);
		send("PAUSE");
		idleFor(10);
		assertEquals("Paused", lastState());
		// This position comes after about a second of play. Calling play(0) on the paused track
		// must resume from here rather than restart, and the asserts check that.
		int position=service.getPosition();

		play(0);
		idleFor(10);

		assertEquals("Playing", lastState());
		assertTrue(service.getPosition()>=position);
		assertTrue(position>0);
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		play(0);
		idleFor(100);
		send("NEXT");
		idleFor(100);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		send("PREVIOUS");
		idleFor(100);
		assertEquals("Morning Chime", service.getCurrentItem().title);
		send("STOP");
		idleFor(10);
		assertEquals("Stopped", lastState());
		assertFalse(service.hasTrack());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		// Worked case: ONE_TRACK replays track 0 when it ends near 3050 ms. After the switch to
		// OFF, track 0's next end moves on to track 1. Track 2's end with OFF stops playback as
		// the last track. ALL_TRACKS wraps from 2 back to 0.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(0);
		idleFor(DURATION+500);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		idleFor(DURATION);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		play(2);
		idleFor(DURATION+500);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		idleFor(DURATION+500);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getSavedRepeatMode());
	}

	@Test
	public void seekingReportsTheNewPosition() {
		play(1);
		idleFor(100);

		// Seeking must send a POSITION_CHANGED broadcast whose SEEK_POSITION extra is the
		// requested 1500, and the position must then be at least 1500.
		service.seekTo(1500);
		idleFor(10);

		Intent changed=host.broadcasts.stream().filter(i -> i.getAction().endsWith("POSITION_CHANGED")).findFirst().get();
		assertEquals(1500, changed.getIntExtra(EXTRA+"SEEK_POSITION", -1));
		assertTrue(service.getPosition()>=1500);
	}

	@Test
	public void aLiveStreamHasNoDurationAndCannotBeSought() {
		play(2);
		idleFor(100);

		assertTrue(service.isStreaming());
		// A stream reports duration -1, and seekTo on it must send no POSITION_CHANGED.
		assertEquals(-1, service.getDuration());
		service.seekTo(1000);
		idleFor(10);
		assertFalse(host.broadcasts.stream().anyMatch(i -> i.getAction().endsWith("POSITION_CHANGED")));
	}

	@Test
	public void aDownloadIntentLoadsItsPlaylistAndPlaysTheTrack() throws Exception {
		Playlist saved=new Playlist.PlaylistBuilder("com.wellenix.wisin.Audio464779", "Audio464779/key")
				.addTracks(host.app, R.array.Audio464778_track_files, R.array.Audio464778_track_titles,
						R.array.Audio464778_track_descriptions, R.array.Audio464778_track_types).toPlaylist();
		// The file is written under a different class name from the playlist set in start, so the
		// service can only reach it through the load PendingIntent.
		new Playlist.PlaylistLoader(saved).writeFile(host.app, "Audio464779_playlist.json");
		Intent load=Audio464779_PlaylistManager.createLoadIntent(host.app, "Audio464779_playlist.json");
		// The PLAY intent carries the playlist id, the manager's action prefix and a PendingIntent
		// that loads the file. The service must load that playlist, then play index 1.
		Intent play=new Intent(ACTION+"PLAY", null, host.app, AudioService.class)
				.putExtra(EXTRA+"TRACK_INDEX", 1)
				.putExtra(EXTRA+"PLAYLIST_ID", saved.className)
				.putExtra(EXTRA+"PLAYLIST_MANAGER_PREFIX", Audio464779_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA+"TITLE", "Evening Tone")
				.putExtra(EXTRA+"PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0));

		PendingIntent.getService(host.app, 8, play, 0).send();
		// Loading runs in the playlist manager service, so the test pumps the host and advances
		// the clock up to 1000 times until playback starts.
		for(int i=0; i<1000&&!service.isPlaying(); i++) {
			host.pump();
			idleFor(20);
			Thread.sleep(10);
		}

		assertTrue(service.isPlaying());
		assertTrue(service.getPlaylist().isSameAs(saved));
		assertEquals("Evening Tone", service.getCurrentItem().title);
	}
}
