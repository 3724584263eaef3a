/*
 * Starts StubServer on port 8080 unless a server already answers there, then opens the chosen
 * screen through ScreenHost and waits for its track rows. It plays the first track unless audio is
 * already playing, then prints the start list, the player line and each row. Finally it renders
 * the window to a PNG in target/. Only a server that this test started is stopped afterwards.
 */
package com.wellenix.wisin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.wellenix.wisin.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the app here: the start screen under Robolectric as the host, then the screen named by
 * -Dscreen (default Audio464778), whose first track plays. Prints what the screen shows and
 * writes a picture of it to target/. Uses the stand-in server on port 8080, or starts one.
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=Audio464787]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// own is null when another server already answers, so the finally block stops only a
		// server started here.
		StubServer own=serverAnswers() ? null : new StubServer(8080, new File("src/main/assets")).start();
		try {
			ScreenHost host=new ScreenHost();
			String name=System.getProperty("screen", "Audio464778");
			// The -Dscreen value is a simple class name in this package; an unknown name fails
			// with ClassNotFoundException.
			host.open(Class.forName("com.wellenix.wisin."+name).asSubclass(android.app.Activity.class));
			System.out.print("Start screen:");
			for(int i=0; i<host.startList.getCount(); i++) {
				System.out.print("  "+host.startList.getItemAtPosition(i));
			}
			System.out.println();
			RecyclerView rows=host.awaitRows();
			// A click on the first row starts playback; the click is skipped when the screen is
			// already playing.
			if(!host.audio.isPlaying()) {
				rows.getChildAt(0).performClick();
			}
			host.play();
			host.settle();
			host.layOut();
			System.out.println("Screen: "+host.screen.get().getTitle());
			System.out.println("Now playing: "+text(host, R.id.track_title)+"  "+text(host, R.id.time_current)+" / "+text(host, R.id.time_total)
					+"  ("+host.audio.getPlayerState()+")");
			for(int i=0; i<rows.getChildCount(); i++) {
				View row=rows.getChildAt(i);
				System.out.println("  "+(i+1)+". "+((TextView)row.findViewById(R.id.title)).getText()
						+" - "+((TextView)row.findViewById(R.id.description)).getText()
						+"  "+((TextView)row.findViewById(R.id.status)).getText());
			}
			View decor=host.screen.get().getWindow().getDecorView();
			// The bitmap takes the decor view's size after layOut; a zero width or height would
			// make createBitmap throw IllegalArgumentException.
			Bitmap picture=Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(picture));
			File file=new File("target/"+name+".png");
			try(OutputStream out=new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: "+file.getAbsolutePath());
		} finally {
			if(own!=null) {
				own.stop();
			}
		}
	}

	private static String text(ScreenHost host, int id) {
		return String.valueOf(((TextView)host.screen.get().findViewById(id)).getText());
	}

	/**
	 * Probes /feed.xml with a one-second connect timeout; any exception or any status other than
	 * 200 counts as no server.
	 */
	private static boolean serverAnswers() {
		try {
			HttpURLConnection connection=(HttpURLConnection)new URL("http://localhost:8080/feed.xml").openConnection();
			connection.setConnectTimeout(1000);
			return connection.getResponseCode()==200;
		} catch(Exception e) {
			return false;
		}
	}
}
