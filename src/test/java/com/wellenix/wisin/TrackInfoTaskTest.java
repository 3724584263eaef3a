/*
 * Tests StreamInfoTask and FileInfoTask against a JDK HttpServer on a free local port, idling the
 * main looper until the listener has recorded the expected number of results. The stream tests
 * give a stream URL but serve only /7.html, so the task has to ask for that page on the same host.
 * StreamInfoTask's listener records either the DownloadResult or the failed URL and its code as
 * one string. Because of this, each error test expects the error string first and then
 * DownloadResult.empty(). FileInfoTask is given tags registered with ShadowMediaMetadataRetriever
 * for its URL.
 */
package com.wellenix.wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info lookups: a stream server's status page and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	private String base;
	private final List<Object> results=new ArrayList<Object>();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base, so the tests do
		// not clash with a server on 8080.
		server=HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.start();
		base="http://localhost:"+server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void serve(String body) {
		server.createContext("/7.html", exchange -> {
			// Runs on the server's handler thread, so JUnit does not see this AssertionError
			// directly; a wrong User-Agent shows up only through what the lookup then reports.
			assertEquals("Mozilla/5.0", exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] bytes=body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private void await(int count) throws InterruptedException {
		// Allows up to 4000 rounds of idling and a 5 ms sleep, at least 20 seconds; idling
		// delivers callbacks queued on the main looper, and the final check also fails when more
		// results than expected arrived.
		for(int i=0; i<4000&&results.size()<count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertEquals(count, results.size());
	}

	private void lookUp(String url) {
		new StreamInfoTask(new StreamInfoTask.ResultListener() {
			@Override
			public void onResult(DownloadResult result) {
				results.add(result);
			}

			@Override
			public void onError(String failedUrl, int code) {
				results.add(failedUrl+" "+code);
			}
		}).execute(url);
	}

	@Test
	public void readsTheStreamStatistics() throws Exception {
		// The fields in order are current listeners, status, peak, max, unique listeners, bitrate
		// and title; the expected title shows that everything after the sixth comma is kept whole
		// and that &amp; is decoded.
		serve("<html><head><title>status</title></head><body>12,1,40,100,9,128,Artist - Rock, Paper &amp; Scissors</body></html>");
		lookUp(base+"/stream?x=1");
		await(1);

		DownloadResult result=(DownloadResult)results.get(0);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.online);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Artist - Rock, Paper & Scissors", result.streamTitle());
	}

	@Test
	public void aPageInAnotherFormatIsErrorMinusThree() throws Exception {
		serve("<html><body>Welcome to the station</body></html>");
		lookUp(base+"/stream");
		// Expects two results: the error callback with code -3 first, then onResult with the
		// shared DownloadResult.empty() instance, which is checked by identity.
		await(2);

		assertEquals(base+"/stream -3", results.get(0));
		assertSame(DownloadResult.empty(), results.get(1));
	}

	@Test
	public void aMissingStatusPageIsErrorMinusOne() throws Exception {
		// No context is registered, so the JDK server answers /7.html with 404 and the lookup
		// reports -1.
		lookUp(base+"/stream");
		await(2);

		assertEquals(base+"/stream -1", results.get(0));
		assertSame(DownloadResult.empty(), results.get(1));
	}

	@Test
	public void readsAFilesTags() throws Exception {
		String url=base+"/files/track1.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Chime");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wisin");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		new FileInfoTask(results::add).execute(url);
		await(1);

		TrackInfo info=(TrackInfo)results.get(0);
		assertEquals("Morning Chime", info.title);
		assertEquals("Wisin", info.artist);
		// No album was registered, so the retriever gives null for it and TrackInfo keeps that
		// null.
		assertNull(info.album);
		assertEquals("2024", info.year);
	}
}
