/*
 * Keeps cache entries in insertion order under the map's own lock and saves them in a versioned
 * binary file in internal storage. Mutators create entries on demand through itemFor and report to
 * the optional statusListener while still holding the lock. Readers get copies, never live
 * entries, and writeFile replaces the file through a temporary copy.
 */
package com.wellenix.wisin;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the remote location. A null key changes nothing.
 */
public class AudioCacheMap {
	public interface CacheMapListener {
		void onFileDeleted(String fromURI, String path, boolean success);
	}

	/**
	 * A shared instance with no listener.
	 */
	public static final AudioCacheMap EMPTY=new AudioCacheMap(null);
	private static final int FILE_VERSION=1;
	/**
	 * Static, so a single directory serves every map.
	 */
	private static volatile String cacheDirectory="";

	public CacheMapListener listener;
	public AudioCacheControl.StatusCallback statusListener;
	private final Map<String, CacheItem> items=new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(CacheMapListener listener) {
		this.listener=listener;
	}

	/** The absolute directory that holds the cached audio files. */
	public static void setCacheDirectory(String directory) {
		cacheDirectory=directory;
	}

	public String getCacheDirectory() {
		return(cacheDirectory);
	}

	/**
	 * Creates the entry on first use. Callers either hold the lock or own a map that no other
	 * thread sees yet.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item=items.get(key);
		if(item==null) {
			item=new CacheItem();
			items.put(key, item);
		}
		return(item);
	}

	private void notifyStatus(String key, CacheItem item) {
		// The listener is read once into a local so that a concurrent change to null cannot break
		// the null check.
		AudioCacheControl.StatusCallback callback=statusListener;
		if(callback!=null) {
			callback.onStatusChanged(key, item.state);
		}
	}

	/**
	 * Makes a deep copy under the lock, so callers can read or write the entries after the lock is
	 * released.
	 */
	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy=new LinkedHashMap<String, CacheItem>();
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().copy());
		}
		return(copy);
	}

	/** Takes the other map's items over this one's, keeping a file name and a completed flag. */
	public void mergeFrom(AudioCacheMap other) {
		// The other map's snapshot is taken before this map is locked, so the two locks are never
		// held at once. Example: this map holds {"a.mp3", completed, DOWNLOADED, 100} and the
		// other holds {"", not completed, QUEUED, 0}; the result is {"a.mp3", completed, QUEUED,
		// 100}. No status callback is made.
		Map<String, CacheItem> others=other.snapshot();
		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem from=entry.getValue();
				CacheItem item=itemFor(entry.getKey());
				if(from.fileName.length()>0) {
					item.fileName=from.fileName;
				}
				item.completed|=from.completed;
				if(from.state!=CacheItem.CacheState.NONE) {
					item.state=from.state;
				}
				if(from.progress!=0) {
					item.progress=from.progress;
				}
			}
		}
	}

	public synchronized void setStatus(String key, CacheItem.CacheState state) {
		if(key!=null) {
			CacheItem item=itemFor(key);
			// Notifies only when the state really changes. setCompleted and setProgress notify on
			// every call.
			if(item.state!=state) {
				item.state=state;
				notifyStatus(key, item);
			}
		}
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item=(key==null) ? null : items.get(key);
		return((item==null) ? CacheItem.CacheState.NONE : item.state);
	}

	public synchronized void setCompleted(String key, boolean completed) {
		if(key!=null) {
			CacheItem item=itemFor(key);
			item.completed=completed;
			notifyStatus(key, item);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		if(key!=null) {
			CacheItem item=itemFor(key);
			item.progress=progress;
			notifyStatus(key, item);
		}
	}

	public synchronized boolean contains(String key) {
		return((key!=null)&&items.containsKey(key));
	}

	/** True when the map holds an entry for the key; its flags tell how far the download got. */
	public synchronized boolean isDownloaded(String key) {
		return(contains(key));
	}

	/** The cached file's path, "" without a file. */
	public synchronized String getLocalPath(String key) {
		CacheItem item=(key==null) ? null : items.get(key);
		if((item==null)||(item.fileName.length()==0)) {
			return("");
		}
		// Joins the cache directory and the stored file name. setLocalPath keeps only the last
		// path segment.
		return(getCacheDirectory()+"/"+item.fileName);
	}

	public synchronized void setLocalPath(String key, String path) {
		if(key!=null) {
			itemFor(key).fileName=new File(path).getName();
		}
	}

	/** A path unique to the location: the SHA-1 of the URL and its extension. */
	public String generateLocalPath(String key) {
		String extension=".mp3";
		String path=key.replaceAll("[?#].*$", "");
		int dot=path.lastIndexOf('.');
		if((dot>path.lastIndexOf('/'))&&(path.length()-dot<=5)) {
			extension=path.substring(dot);
		}
		try {
			StringBuilder name=new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
				// Each byte becomes two hex digits, so a SHA-1 name has 40 characters.
				name.append(String.format("%02x", b));
			}
			return(getCacheDirectory()+"/"+name+extension);
		} catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of the item; an empty item when there is none. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item=(key==null) ? null : items.get(key);
		return((item==null) ? CacheItem.empty() : item.copy());
	}

	/** Reads a map file from internal storage; nothing is downloading or playing after it. */
	static AudioCacheMap readFile(Context context, String fileName) throws IOException {
		// The file layout is version, count, and then for each entry: key, file name, state name,
		// completed flag and progress. It must match writeFile. A missing file throws
		// FileNotFoundException and short data throws EOFException.
		try(InputStream in=context.openFileInput(fileName)) {
			DataInputStream data=new DataInputStream(in);
			if(data.readInt()!=FILE_VERSION) {
				throw new IOException("Unknown cache file version in "+fileName);
			}
			AudioCacheMap map=new AudioCacheMap(null);
			for(int count=data.readInt(); count>0; count--) {
				// A key that appears twice reuses its entry, so the later values win.
				CacheItem item=map.itemFor(data.readUTF());
				item.fileName=data.readUTF();
				try {
					// An unknown state name is reported as an IOException, like any other bad
					// file.
					item.state=CacheItem.CacheState.valueOf(data.readUTF());
				} catch(IllegalArgumentException e) {
					throw new IOException(e);
				}
				item.completed=data.readBoolean();
				item.progress=data.readInt();
				// A download or a playback cannot still be running after a load, so DOWNLOADING
				// becomes QUEUED and PLAYING or STREAMING become STOPPED.
				if(item.state==CacheItem.CacheState.DOWNLOADING) {
					item.state=CacheItem.CacheState.QUEUED;
				} else if((item.state==CacheItem.CacheState.PLAYING)||(item.state==CacheItem.CacheState.STREAMING)) {
					item.state=CacheItem.CacheState.STOPPED;
				}
			}
			return(map);
		}
	}

	/** Writes a snapshot of the map to a temporary file that then replaces the map file. */
	void writeFile(Context context, String fileName) throws IOException {
		// The file is written from a snapshot, so the lock is not held during I/O. Listeners are
		// not saved.
		Map<String, CacheItem> copy=snapshot();
		String temporary=fileName+".tmp";
		try(OutputStream out=context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
			DataOutputStream data=new DataOutputStream(out);
			data.writeInt(FILE_VERSION);
			data.writeInt(copy.size());
			for(Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				CacheItem item=entry.getValue();
				data.writeUTF(entry.getKey());
				data.writeUTF(item.fileName);
				data.writeUTF(item.state.name());
				data.writeBoolean(item.completed);
				data.writeInt(item.progress);
			}
			data.flush();
		}
		// The stream is closed before the rename. If the rename fails, the old file stays and the
		// .tmp file is left behind.
		if(!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(fileName))) {
			throw new IOException("Cannot replace "+fileName);
		}
	}
}
