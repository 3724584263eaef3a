/*
 * Tests SetRingtoneService by starting it through ServiceHost with an AudioItem and a ringtone
 * type, then pumping until the service sends one of its two result broadcasts. Each test then
 * checks what reached the MediaProvider registered under the "media" authority and which URI
 * RingtoneManager reports as the default ringtone. The provider records every insert, so a test
 * can read back the ContentValues the service wrote and open the file named in their DATA column.
 */
package com.wellenix.wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as the ringtone, with a media provider standing in for the device's. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Actions and extras are named by this prefix followed by a key; for example, PREFIX+"ERROR"
	 * is the failure broadcast.
	 */
	private static final String PREFIX="com.wellenix.wisin.SetRingtoneService.";

	/** The device's media store: keeps what is inserted and serves the files. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Inserts are kept in the order they arrive; the id handed out for an insert is its
		 * 1-based position in this list.
		 */
		final List<ContentValues> inserted=new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			return ContentUris.withAppendedId(uri, inserted.size());
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Maps the id back to list index id-1 and opens the path stored in DATA; an id with no
			// insert behind it throws IndexOutOfBoundsException from the list.
			File file=new File(inserted.get((int)ContentUris.parseId(uri)-1).getAsString(MediaStore.MediaColumns.DATA));
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private ServiceHost host;
	private MediaProvider media;

	@Before
	public void start() {
		// The host listens only for the two outcome actions, so broadcasts holds nothing but the
		// service's result.
		host=new ServiceHost(PREFIX+"RINGTONE_SET", PREFIX+"ERROR");
		media=Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	private Intent setAsRingtone(AudioItem item) throws Exception {
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(PREFIX+"AUDIO_ITEM", item)
				.putExtra(PREFIX+"RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		// Pumps until the first broadcast arrives or 30 seconds pass; on a timeout, get(0) throws
		// IndexOutOfBoundsException rather than failing with an assertion message.
		for(long end=System.currentTimeMillis()+30000; host.broadcasts.isEmpty()&&System.currentTimeMillis()<end; Thread.sleep(10)) {
			host.pump();
		}
		return host.broadcasts.get(0);
	}

	@Test
	public void setsAnAssetAsTheRingtone() throws Exception {
		Intent result=setAsRingtone(new AudioItem("track1.mp3", AudioItem.Kind.ASSET, "Morning Chime", null));

		assertEquals(PREFIX+"RINGTONE_SET", result.getAction());
		ContentValues values=media.inserted.get(0);
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		File copy=new File(values.getAsString(MediaStore.MediaColumns.DATA));
		// The copy must have the asset's length, which shows the service copied the whole file to
		// the path it stored in DATA.
		assertEquals(new File("src/main/assets/track1.mp3").length(), copy.length());
		assertEquals(Uri.parse("content://media/external/audio/media/1"),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refusesALiveStream() throws Exception {
		Intent result=setAsRingtone(new AudioItem("http://localhost:8080/stream", AudioItem.Kind.STREAM, "Live", null));

		assertEquals(PREFIX+"ERROR", result.getAction());
		assertTrue(media.inserted.isEmpty());
		// No default ringtone is set beforehand, so this holds only if the refused stream wrote
		// nothing to the settings.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}
}
