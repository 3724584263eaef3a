/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the audio item, asset
 * folder and ringtone type from extras and refuses a live stream. It then copies the track's bytes
 * into the public alarms, notifications or ringtones directory, from an asset, from the audio
 * cache's completed local file, or over HTTP. Next it inserts a MediaStore row flagged for that
 * type and sets the row as the system default. Each outcome ends in finish, which sends a local
 * broadcast named by the prefix plus RINGTONE_SET or ERROR and posts a toast on the main thread.
 */
package com.wellenix.wisin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into shared storage, registers it in MediaStore and makes it the default
 * ringtone, notification or alarm sound. A live stream is refused.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * The extra names and the result actions are built from this prefix, so senders and receivers
	 * must use the same string.
	 */
	private static final String PREFIX="com.wellenix.wisin.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent==null) {
			return;
		}
		AudioItem item=intent.getParcelableExtra(PREFIX+"AUDIO_ITEM");
		String folder=intent.getStringExtra(PREFIX+"AUDIO_FOLDER");
		// With no type extra the sound becomes the phone ringtone. Any value other than alarm or
		// notification also picks the ringtone label and directory.
		int type=intent.getIntExtra(PREFIX+"RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String soundName=getString((type==RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound
				: (type==RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.ringtone);
		if((item!=null)&&item.streamInfo.isLive()) {
			finish("ERROR", getString(R.string.unable_to_set_live_stream, soundName));
			return;
		}
		try {
			File directory=Environment.getExternalStoragePublicDirectory((type==RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
					: (type==RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			directory.mkdirs();
			String name=item.uri.replaceAll("[?#].*$", "");
			File target=new File(directory, name.substring(name.lastIndexOf('/')+1));
			// try-with-resources closes both streams, even when the copy fails, before MediaStore
			// is told about the file.
			try(InputStream in=open(item, folder); OutputStream out=new FileOutputStream(target)) {
				byte[] buffer=new byte[16384];
				for(int count=in.read(buffer); count>=0; count=in.read(buffer)) {
					out.write(buffer, 0, count);
				}
			}
			ContentValues values=new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, (item.title!=null) ? item.title : target.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type==RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type==RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type==RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri=getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A refused insert is turned into an IOException so that it takes the same error path
			// as a failed copy.
			if(uri==null) {
				throw new IOException("MediaStore refused "+target);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			finish("RINGTONE_SET", getString(R.string.sound_set, soundName));
		} catch(IOException|RuntimeException e) {
			finish("ERROR", getString(R.string.unable_to_set_sound, soundName));
		}
	}

	/** The asset, the cached copy of a downloaded file, or the file itself from the network. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if(item.isAsset()) {
			// Assets are opened relative to the folder extra when it is non-empty: folder audio
			// with uri a.mp3 opens audio/a.mp3.
			return(getAssets().open(((folder!=null)&&(folder.length()>0)) ? folder+"/"+item.uri : item.uri));
		}
		AudioCacheMap map=AudioCacheService.getCacheMap("audio_cache.dat");
		// The cached copy is used only when the cache map is loaded, the item is marked completed
		// and its local file exists. Otherwise the track is fetched from the network.
		if((map!=null)&&map.getItem(item.uri).completed&&new File(map.getLocalPath(item.uri)).isFile()) {
			return(new FileInputStream(map.getLocalPath(item.uri)));
		}
		HttpURLConnection connection=(HttpURLConnection)new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		// Any status other than 200 closes the connection and fails the copy with an IOException.
		if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP "+connection.getResponseCode()+" for "+item.uri);
		}
		return(connection.getInputStream());
	}

	/** The screens' receivers only listen, so the service tells the user itself. */
	private void finish(String result, final String message) {
		Intent intent=new Intent(PREFIX+result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// The toast is posted to the main looper because onHandleIntent runs on a worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
