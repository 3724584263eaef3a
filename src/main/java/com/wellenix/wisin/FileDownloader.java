/*
 * Runs as a started service that queues each request intent and downloads the requests one by one
 * on a single worker thread. Each download is written into a ".part" file that is renamed over the
 * target once complete. Requests and cancels arrive through onStartCommand, and they share the
 * queue, worker and current-request fields with the worker, either under the object's lock or as
 * volatile fields. Results go out as local broadcasts named DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED, each copying the request's extras. The service stops itself once the queue
 * is empty.
 */
package com.wellenix.wisin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Downloads files one at a time, in the order asked, on a worker thread. Each broadcast carries
 * the request's extras. A CANCEL drops a queued request or aborts the running one.
 */
public class FileDownloader extends Service {
	private static final String EXTRA="com.wellenix.wisin.extra.";
	private static final String BROADCAST="com.wellenix.wisin.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL="com.wellenix.wisin.FileDownloader.action.CANCEL";
	private static final int MAX_REDIRECTS=5;
	private static final long PROGRESS_INTERVAL_MILLIS=500;

	private final LinkedList<Intent> queue=new LinkedList<Intent>();
	/**
	 * Non-null while a worker thread runs; next clears it when the queue empties.
	 */
	private Thread worker;
	private volatile String currentUri;
	/**
	 * Set by cancel from another thread and checked between reads; next resets it for each
	 * request.
	 */
	private volatile boolean cancelCurrent;
	/**
	 * Holds the open connection so cancel can disconnect it and break a blocking read.
	 */
	private volatile HttpURLConnection connection;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return(null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancel(intent);
			} else {
				enqueue(intent);
			}
		}
		return(START_NOT_STICKY);
	}

	private synchronized void enqueue(Intent request) {
		queue.add(request);
		// Only one worker runs at a time, so requests run strictly in the order queued.
		if(worker==null) {
			worker=new Thread(new Runnable() {
				@Override
				public void run() {
					for(Intent next=next(); next!=null; next=next()) {
						download(next);
					}
				}
			}, "FileDownloader");
			worker.start();
		}
	}

	private synchronized Intent next() {
		Intent request=queue.poll();
		currentUri=(request==null) ? null : request.getStringExtra(EXTRA+"FROM_URI");
		cancelCurrent=false;
		// Clearing worker and stopping under the same lock means a later enqueue starts a fresh
		// worker instead of handing work to one that has finished.
		if(request==null) {
			worker=null;
			stopSelf();
		}
		return(request);
	}

	private synchronized void cancel(Intent cancel) {
		String uri=cancel.getStringExtra(EXTRA+"FROM_URI");
		// A match with the running download only flags it and disconnects; download itself then
		// broadcasts CANCELLED.
		if((uri!=null)&&uri.equals(currentUri)) {
			cancelCurrent=true;
			HttpURLConnection running=connection;
			if(running!=null) {
				running.disconnect();
			}
			return;
		}
		// Removes every queued match. The broadcast carries the last removed request's extras, or
		// the cancel intent's own extras when nothing matched.
		Intent answer=cancel;
		for(Iterator<Intent> i=queue.iterator(); i.hasNext(); ) {
			Intent queued=i.next();
			if((uri!=null)&&uri.equals(queued.getStringExtra(EXTRA+"FROM_URI"))) {
				i.remove();
				answer=queued;
			}
		}
		broadcast("CANCELLED", answer);
	}

	private void broadcast(String name, Intent request) {
		Intent intent=new Intent(BROADCAST+name).putExtras(request);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private void download(Intent request) {
		File target=new File(request.getStringExtra(EXTRA+"TO_PATH"));
		if(!request.getBooleanExtra(EXTRA+"OVERWRITE", false)&&target.exists()) {
			broadcast("DOWNLOADED", request);
			return;
		}
		File part=new File(target.getPath()+".part");
		try {
			HttpURLConnection http=open(request);
			try {
				String type=http.getContentType();
				ArrayList<String> unacceptable=request.getStringArrayListExtra(EXTRA+"UNACCEPTABLE_MIME_TYPES");
				// Compares the media type without parameters and in lower case, so "Audio/MPEG;
				// charset=x" is checked as "audio/mpeg".
				if((type!=null)&&(unacceptable!=null)&&unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Unacceptable content type "+type);
				}
				broadcast("DOWNLOADING", request);
				// An unknown length of -1 is reported as a total of 0.
				long total=Math.max(http.getContentLengthLong(), 0);
				long done=0;
				long lastProgress=0;
				byte[] buffer=new byte[16384];
				try(InputStream in=http.getInputStream(); OutputStream out=new FileOutputStream(part)) {
					for(int count=in.read(buffer); (count>=0)&&!cancelCurrent; count=in.read(buffer)) {
						out.write(buffer, 0, count);
						done+=count;
						long now=System.currentTimeMillis();
						// Throttles PROGRESS to one broadcast per 500 ms; the first chunk always
						// sends one because lastProgress starts at 0.
						if(now-lastProgress>=PROGRESS_INTERVAL_MILLIS) {
							lastProgress=now;
							broadcast("PROGRESS", new Intent().putExtras(request)
									.putExtra(EXTRA+"PROGRESS_BYTES", done).putExtra(EXTRA+"TOTAL_BYTES", total));
						}
					}
				}
			} finally {
				http.disconnect();
				connection=null;
			}
			if(!cancelCurrent) {
				// Any existing target is removed before the completed part file takes its name.
				target.delete();
				if(!part.renameTo(target)) {
					throw new IOException("Cannot write "+target);
				}
				broadcast("DOWNLOADED", request);
				return;
			}
		} catch(IOException e) {
			// An exception after a cancel comes from the disconnect and falls through to the
			// CANCELLED path below.
			if(!cancelCurrent) {
				part.delete();
				broadcast("ERROR", new Intent().putExtras(request).putExtra(EXTRA+"ERROR_MESSAGE", String.valueOf(e.getMessage())));
				return;
			}
		}
		part.delete();
		broadcast("CANCELLED", request);
	}

	/** Connects, following up to five redirects by hand (also from http to https). */
	private HttpURLConnection open(Intent request) throws IOException {
		URL url=new URL(request.getStringExtra(EXTRA+"FROM_URI"));
		for(int redirects=0; ; redirects++) {
			HttpURLConnection http=(HttpURLConnection)url.openConnection();
			connection=http;
			http.setInstanceFollowRedirects(false);
			http.setConnectTimeout(15000);
			http.setReadTimeout(30000);
			String accept=request.getStringExtra(EXTRA+"ACCEPT_HEADER");
			if(accept!=null) {
				http.setRequestProperty("Accept", accept);
			}
			int code=http.getResponseCode();
			String location=http.getHeaderField("Location");
			// Each 3xx with a Location loads that location resolved against the current URL, so
			// relative locations work. After five redirects, a sixth 3xx falls through to the HTTP
			// error below.
			if((code>=300)&&(code<400)&&(location!=null)&&(redirects<MAX_REDIRECTS)) {
				http.disconnect();
				url=new URL(url, location);
				continue;
			}
			if(code!=HttpURLConnection.HTTP_OK) {
				http.disconnect();
				throw new IOException("HTTP "+code+" for "+url);
			}
			return(http);
		}
	}
}
