package com.wellenix.wisin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Opens the screens as a person would, from the start screen, on a host that runs the app's
 * services: the playback service is bound for real and the media framework plays any source.
 */
class ScreenHost extends ServiceHost {
	/** Every track lasts a minute. */
	static final int DURATION=60000;

	final AudioService audio;
	ActivityController<? extends Activity> screen;
	ListView startList;

	ScreenHost(String... actions) {
		super(actions);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 50));
		audio=adopt(Robolectric.buildService(AudioService.class).create().get());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	/** Chooses the screen in the start screen's list and opens it. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Class<T> type) throws Exception {
		Activity000 start=Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list=startList=(ListView)((ViewGroup)start.findViewById(android.R.id.content)).getChildAt(0);
		String[] classes=app.getResources().getStringArray(R.array.activity_000_classes);
		int position=java.util.Arrays.asList(classes).indexOf(type.getName());
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent=shadowOf(start).getNextStartedActivity();
		screen=Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		return (T)screen.get();
	}

	/** Pumps until the screen's list shows rows. */
	RecyclerView awaitRows() throws Exception {
		RecyclerView recycler=(RecyclerView)screen.get().findViewById(R.id.recycler);
		for(long end=System.currentTimeMillis()+30000; System.currentTimeMillis()<end; Thread.sleep(10)) {
			pump();
			layOut();
			if((recycler.getAdapter()!=null)&&(recycler.getAdapter().getItemCount()>0)&&(recycler.getChildCount()>0)) {
				return recycler;
			}
		}
		throw new AssertionError("no rows");
	}

	/** Pumps and lets a little time pass. */
	void settle() throws Exception {
		pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		pump();
	}

	/** Pumps, letting the media framework's time pass, until the service plays. */
	void play() throws Exception {
		for(int i=0; i<1000&&!audio.isPlaying(); i++) {
			pump();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
	}

	void layOut() {
		View decor=screen.get().getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
	}
}
