/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named file, stores
 * the map in AudioCacheService under that same name, and reports with a broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. On failure nothing is stored.
 */
package com.wellenix.wisin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one cache map file at a time into AudioCacheService's store, then broadcasts the result.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA="com.wellenix.wisin.extra.";
	private static final String BROADCAST="com.wellenix.wisin.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// A null intent ends the call with no broadcast.
		if(request==null) {
			return;
		}
		String fileName=request.getStringExtra(EXTRA+"FILENAME");
		String result;
		try {
			AudioCacheMap map=AudioCacheMap.readFile(this, fileName);
			AudioCacheService.putCacheMap(fileName, map);
			result="LOADED";
		} catch(FileNotFoundException e) {
			result="FILE_NOT_FOUND";
		} catch(IOException e) {
			result="ERROR";
		}
		Intent intent=new Intent(BROADCAST+result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA+"FILENAME", fileName);
		// MERGE_AND_DELETE is only carried from the request to the broadcast for its receiver,
		// with false when it is absent.
		intent.putExtra(EXTRA+"MERGE_AND_DELETE", request.getBooleanExtra(EXTRA+"MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
