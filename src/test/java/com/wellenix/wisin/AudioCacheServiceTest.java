/*
 * Robolectric tests that drive AudioCacheService through DOWNLOAD and DELETE start commands and
 * its bound methods, and wait for its local broadcasts through ServiceHost. Files are served from
 * src/main/assets, or from a temporary folder, by a StubServer. Each test begins with no in-memory
 * map and no cache file, so selectFile first reports an ERROR with an empty FILE extra, which
 * setup awaits. The checks cover files on disk, CacheItem states, and maps saved and reloaded
 * after downloads, cancellation, deletion, server errors, offline deletion and overwriting.
 */
package com.wellenix.wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.wellenix.wisin.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** AudioCacheService's own jobs, started with its actions or called bound, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Intents are built and matched by these prefixed names, so they must equal the strings the
	 * service uses.
	 */
	private static final String ACTION="com.wellenix.wisin.AudioCache.action.";
	private static final String BROADCAST="com.wellenix.wisin.AudioCache.broadcast.";
	private static final String EXTRA="com.wellenix.wisin.extra.";
	private static final String CACHE_FILE="audio_cache.dat";

	private StubServer server;
	private ServiceHost host;
	private AudioCacheService cache;
	private String base;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server take a free port, which is read back into base for each test's
		// uris.
		server=new StubServer(0, new File("src/main/assets")).start();
		base="http://localhost:"+server.getPort();
		// Lists every broadcast action that the tests wait for.
		host=new ServiceHost(BROADCAST+"DOWNLOADED", BROADCAST+"ERROR", BROADCAST+"SAVED", BROADCAST+"DELETED",
				BROADCAST+"LOADED", BROADCAST+"DOWNLOADING", BROADCAST+"STATUS_CHANGE");
		// The cache map is static and shared per file name, so it is cleared and its file deleted
		// before each service instance starts.
		AudioCacheService.putCacheMap(CACHE_FILE, null);
		host.app.deleteFile(CACHE_FILE);
		cache=host.adopt(Robolectric.buildService(AudioCacheService.class).create().get());
		cache.selectFile(CACHE_FILE);
		// no cache file yet: the loader finds none
		assertEquals("", host.await(BROADCAST+"ERROR").getStringExtra(EXTRA+"FILE"));
	}

	@After
	public void stop() {
		server.stop();
	}

	private void command(String action, String uri) {
		// Start commands are called directly with start id 1. The service answers through
		// broadcasts, which callers await.
		cache.onStartCommand(new Intent(ACTION+action).putExtra(EXTRA+"FROM_URI", uri), 0, 1);
	}

	private String download(String uri) throws Exception {
		command("DOWNLOAD", uri);
		Intent downloaded=host.await(BROADCAST+"DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(EXTRA+"FROM_URI"));
		// TO_PATH is the local file the download wrote. Tests compare it with the cache's answers
		// and check it on disk.
		return downloaded.getStringExtra(EXTRA+"TO_PATH");
	}

	@Test
	public void downloadsAFileAndKeepsItInTheSavedCache() throws Exception {
		String uri=base+"/files/track1.mp3";
		String path=download(uri);

		// An equal byte length to the served asset shows that the whole file was written.
		assertEquals(new File("src/main/assets/track1.mp3").length(), new File(path).length());
		assertEquals(path, cache.getLocalPath(uri));
		CacheItem item=cache.getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.completed);
		assertEquals(CACHE_FILE, host.await(BROADCAST+"SAVED").getStringExtra(EXTRA+"FILENAME"));

		// a new service instance loads the saved file
		AudioCacheService.putCacheMap(CACHE_FILE, null);
		AudioCacheService reloaded=host.adopt(Robolectric.buildService(AudioCacheService.class).create().get());
		reloaded.selectFile(CACHE_FILE);
		host.await(BROADCAST+"LOADED");
		assertTrue(reloaded.getItem(uri).completed);
		assertEquals(path, reloaded.getLocalPath(uri));

		// a second download of a file in the cache is answered at once
		assertTrue(reloaded.downloadNow(uri));
		assertEquals(CacheItem.CacheState.READY, reloaded.getItem(uri).state);
		assertNull(shadowOf(reloaded).getLastForegroundNotification());
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		String uri=base+"/stream";
		command("DOWNLOAD", uri);
		// Waiting for DOWNLOADING makes sure the transfer is still running when the cancel
		// arrives.
		host.await(BROADCAST+"DOWNLOADING");
		String path=cache.getLocalPath(uri);

		cache.cancelDownload(uri);
		// The cancel is not reported synchronously, so the test polls up to 2000 times, 10 ms
		// apart, pumping the host between checks.
		for(int i=0; i<2000&&cache.getItem(uri).state!=CacheItem.CacheState.CANCELLED; i++) {
			host.pump();
			Thread.sleep(10);
		}

		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
		// After a cancel, both the final file and its .part partial file must be gone.
		assertFalse(new File(path).exists());
		assertFalse(new File(path+".part").exists());
	}

	@Test
	public void deletesADownloadedFile() throws Exception {
		String uri=base+"/files/track2.mp3";
		String path=download(uri);

		command("DELETE", uri);
		Intent deleted=host.await(BROADCAST+"DELETED");

		assertEquals(path, deleted.getStringExtra(EXTRA+"TO_PATH"));
		assertFalse(new File(path).exists());
		// Deleting resets the entry to READY and not completed instead of removing it.
		assertFalse(cache.getItem(uri).completed);
		assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
	}

	@Test
	public void aServerErrorReachesTheErrorBroadcast() throws Exception {
		String uri=base+"/files/missing.mp3";
		command("DOWNLOAD", uri);

		Intent error=host.await(BROADCAST+"ERROR");

		assertEquals(uri, error.getStringExtra(EXTRA+"FILE"));
		// The stub's 404 for the missing file must appear in the broadcast's message.
		assertTrue(error.getStringExtra(EXTRA+"ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
	}

	@Test
	public void aDownloadedFileIsDeletedOffline() throws Exception {
		String uri=base+"/files/track2.mp3";
		String path=download(uri);
		// With no active network, DELETE must still remove the local file.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		command("DELETE", uri);
		host.await(BROADCAST+"DELETED");

		assertFalse(new File(path).exists());
	}

	@Test
	public void anOverwritingDownloadReplacesTheCachedFile() throws Exception {
		// A separate server over a temporary folder lets the test change the remote file between
		// the two downloads.
		File folder=java.nio.file.Files.createTempDirectory("audio").toFile();
		File remote=new File(folder, "news.mp3");
		java.nio.file.Files.write(remote.toPath(), new byte[] {1, 2, 3});
		StubServer news=new StubServer(0, folder).start();
		try {
			String uri="http://localhost:"+news.getPort()+"/files/news.mp3";
			String path=download(uri);
			java.nio.file.Files.write(remote.toPath(), new byte[] {4, 5, 6, 7});

			// OVERWRITE with a new start id makes the service fetch the cached file again. A
			// length of 4 shows the new bytes replaced the old 3.
			cache.onStartCommand(new Intent(ACTION+"DOWNLOAD").putExtra(EXTRA+"FROM_URI", uri).putExtra(EXTRA+"OVERWRITE", true), 0, 2);
			host.await(BROADCAST+"DOWNLOADED");

			assertEquals(4, new File(path).length());
		} finally {
			news.stop();
		}
	}
}
