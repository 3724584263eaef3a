/*
 * Runs one test per screen class, each opening the screen from the start screen through ScreenHost
 * against a StubServer on port 8080. The test taps the last row and checks that the service and
 * the screen's title both show that row's title. The server starts before each run and stops after
 * it, which frees the port for the next screen.
 */
package com.wellenix.wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.wellenix.wisin.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/** Each screen opens from the start screen, lists its playlist and plays a tapped track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	@ParameterizedRobolectricTestRunner.Parameters(name="{0}")
	public static Collection<Object[]> screens() {
		// {0} in the name above labels each run with the screen class given here.
		return Arrays.asList(new Object[][] {{Audio464778.class}, {Audio464779.class}, {Audio464783.class}, {Audio464785.class}, {Audio464786.class}, {Audio464787.class}});
	}

	private final Class<? extends Activity> type;
	private StubServer server;
	private ScreenHost host;

	public ScreensTest(Class<? extends Activity> type) {
		this.type=type;
	}

	@Before
	public void start() throws Exception {
		server=new StubServer(8080, new File("src/main/assets")).start();
		host=new ScreenHost();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void opensListsAndPlaysATappedTrack() throws Exception {
		host.open(type);
		RecyclerView rows=host.awaitRows();
		// awaitRows returns only once the adapter has at least one item, so last is 0 or more. Its
		// title is read from the adapter before the tap.
		int last=rows.getAdapter().getItemCount()-1;
		String title=((AudioItem)((PlaylistAdapter)rows.getAdapter()).getItem(last)).title;

		rows.getChildAt(last).performClick();
		host.play();

		assertTrue(host.audio.isPlaying());
		// The service's title and the title view must both match the adapter's title for the
		// tapped row.
		assertEquals(title, host.audio.getTrackTitle());
		assertEquals(title, ((TextView)host.screen.get().findViewById(R.id.track_title)).getText().toString());
	}
}
