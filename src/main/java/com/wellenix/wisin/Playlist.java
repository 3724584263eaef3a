/*
 * Holds a screen's tracks as fixed rows plus a play order, which is a permutation of the rows used
 * only when shuffling. advance and previous move a current row along that order under the repeat
 * mode. PlaylistBuilder fills the rows from resource arrays, replacing each feed entry by the
 * enclosures of its RSS items, and toPlaylist snapshots them into a Playlist. PlaylistLoader saves
 * the rows, order, modes and current row as JSON and rebuilds a Playlist from them, using the
 * private fields directly.
 */
package com.wellenix.wisin;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen. Positions are list rows; shuffling changes the play order and keeps
 * the rows.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum ExpandMode { NONE, MANUAL, AUTOMATIC }

	private static final Random RANDOM=new Random();

	/** Fully qualified class name of the owning screen: the playlist's identity. */
	public String className;
	/**
	 * Together with className, compared by isSameAs to decide whether two playlists are the same
	 * one.
	 */
	public String cacheKey;
	/** Asset sub-folder; null or empty for the assets' root. */
	public String folder;
	public RepeatMode repeatMode=RepeatMode.OFF;
	public ShuffleMode shuffleMode=ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState=AudioService.PlayerState.Stopped;
	public ExpandMode expandMode=ExpandMode.NONE;

	/**
	 * Rows in list order; shuffling never reorders them.
	 */
	private final List<AudioItem> items;
	/** Rows in shuffled play order. */
	private final List<Integer> order=new ArrayList<Integer>();
	/**
	 * -1 when the list is empty or no track is selected; otherwise a valid row.
	 */
	private int currentIndex;

	private Playlist(List<AudioItem> items) {
		this.items=items;
		for(int i=0; i<items.size(); i++) {
			order.add(i);
		}
		// The order starts as the identity, e.g. [0, 1, 2] for three tracks.
		currentIndex=(items.isEmpty()) ? -1 : 0;
	}

	public int size() {
		return(items.size());
	}

	public boolean isValidIndex(int index) {
		return((index>=0)&&(index<items.size()));
	}

	public AudioItem getItem(int index) {
		return(isValidIndex(index) ? items.get(index) : null);
	}

	public AudioItem getCurrentItem() {
		return(getItem(currentIndex));
	}

	public int getCurrentIndex() {
		return(currentIndex);
	}

	public void setCurrentIndex(int index) {
		// Out-of-range values other than -1 are ignored, leaving the index unchanged.
		if((index==-1)||isValidIndex(index)) {
			currentIndex=index;
		}
	}

	public boolean canPlayIndex(int index) {
		// Only the current row can be played.
		return(isValidIndex(index)&&(index==currentIndex));
	}

	public String getItemUri(int index) {
		AudioItem item=getItem(index);
		return((item==null) ? null : item.uri);
	}

	public int indexOfItem(AudioItem item) {
		for(int i=0; (item!=null)&&(i<items.size()); i++) {
			// Returns the first row holding the same track; a null item gives -1.
			if(items.get(i).isSameTrackAs(item)) {
				return(i);
			}
		}
		return(-1);
	}

	public int indexOfUri(String uri) {
		for(int i=0; (uri!=null)&&(i<items.size()); i++) {
			if(uri.equals(items.get(i).uri)) {
				return(i);
			}
		}
		return(-1);
	}

	/** The row at a position of the play order. */
	private int rowAt(int position) {
		// In SEQUENTIAL mode position and row are the same; the order list keeps its shuffled
		// content but is ignored.
		return((shuffleMode==ShuffleMode.SHUFFLE) ? order.get(position) : position);
	}

	private int positionOf(int row) {
		// In either mode, no current track gives -1, so advance starts at position 0.
		return((shuffleMode==ShuffleMode.SHUFFLE) ? order.indexOf(row) : row);
	}

	/**
	 * Moves to the next track in play order and returns its row. At the end it wraps only when
	 * repeating all tracks; otherwise MANUAL stays on the last track and AUTOMATIC returns -1.
	 */
	public int advance(AdvanceReason reason) {
		if(items.isEmpty()) {
			return(-1);
		}
		// Repeating one track replays it only on automatic advances; a manual skip still moves on.
		if((reason==AdvanceReason.AUTOMATIC)&&(repeatMode==RepeatMode.ONE_TRACK)&&isValidIndex(currentIndex)) {
			return(currentIndex);
		}
		// Example with order [2, 0, 1] while shuffling: current row 0 sits at position 1, so
		// position 2 gives row 1; from row 1, position 3 is past the end.
		int position=positionOf(currentIndex)+1;
		if(position>=items.size()) {
			if(repeatMode==RepeatMode.ALL_TRACKS) {
				position=0;
			} else if(reason==AdvanceReason.AUTOMATIC) {
				return(-1);
			} else {
				return(currentIndex);
			}
		}
		currentIndex=rowAt(position);
		return(currentIndex);
	}

	/** Moves to the previous track in play order; wraps only when repeating all tracks. */
	public int previous() {
		if(items.isEmpty()) {
			return(-1);
		}
		int position=positionOf(currentIndex)-1;
		if(position<0) {
			// With no current track, the position of -2 is clamped to 0. From the first position
			// it wraps to the last only under ALL_TRACKS.
			position=((repeatMode==RepeatMode.ALL_TRACKS)&&isValidIndex(currentIndex)) ? items.size()-1 : 0;
		}
		currentIndex=rowAt(position);
		return(currentIndex);
	}

	/** A new random play order with the current track first. */
	public void shuffle() {
		// Shuffles the row numbers, then moves the current row to the front so the playing track
		// stays at position 0, e.g. [1, 2, 0] with current row 2 becomes [2, 1, 0].
		Collections.shuffle(order, RANDOM);
		if(isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	public boolean isSameAs(Playlist other) {
		return((other!=null)&&equal(className, other.className)&&equal(cacheKey, other.cacheKey));
	}

	public boolean hasSameItems(Playlist other) {
		if(other==this) {
			return(true);
		}
		// Equal play orders are required too, so the same tracks shuffled differently do not count
		// as the same items.
		if((other==null)||(other.size()!=size())||!order.equals(other.order)) {
			return(false);
		}
		for(int i=0; i<items.size(); i++) {
			// Rows are compared pairwise in list order.
			if(!items.get(i).isSameTrackAs(other.items.get(i))) {
				return(false);
			}
		}
		return(true);
	}

	public boolean isEqualTo(Object other) {
		if(!(other instanceof Playlist)) {
			return(false);
		}
		Playlist playlist=(Playlist)other;
		// Needs the same identity, rows, play order and current row.
		return(isSameAs(playlist)&&hasSameItems(playlist)&&(currentIndex==playlist.currentIndex));
	}

	/** True when any track type is a feed, which only a PlaylistManager can expand. */
	public static boolean needsExpansion(Context context, int typesResId, int filesResId) {
		for(String type : context.getResources().getStringArray(typesResId)) {
			AudioItem.Kind kind=AudioItem.Kind.fromCode(type);
			// Type codes that fromCode does not know are skipped.
			if((kind!=null)&&kind.needsExpansion()) {
				return(true);
			}
		}
		return(false);
	}

	/** Called before a screen syncs the service's playlist; nothing needs preparing. */
	public static void prepareSync() {
	}

	private static boolean equal(String a, String b) {
		// Null-tolerant equality: two nulls are equal.
		return((a==null) ? (b==null) : a.equals(b));
	}

	/**
	 * Makes a playlist from the track arrays; a feed entry is fetched and replaced by its items.
	 * Cancel comes from the main thread while a worker thread builds.
	 */
	public static class PlaylistBuilder {
		public String className;
		public String cacheKey;
		public String folder;
		public ExpandMode expandMode=ExpandMode.NONE;
		public ShuffleMode shuffleMode=ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode=RepeatMode.OFF;

		private final List<AudioItem> items=new ArrayList<AudioItem>();
		/**
		 * Volatile because the builder is filled on a worker thread while the main thread reads
		 * these flags or calls cancel.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		/**
		 * Set when any feed fails; toPlaylist then returns null.
		 */
		private boolean failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String className, String cacheKey) {
			this.className=className;
			this.cacheKey=cacheKey;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources=context.getResources();
			return(addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// started stays true after the build, so isPending turns false for good; running is
			// cleared in the finally.
			started=true;
			running=true;
			try {
				// A cancel stops the loop before the next entry; entries already added stay.
				for(int i=0; (i<files.length)&&!cancelled; i++) {
					AudioItem.Kind kind=AudioItem.Kind.fromCode(at(types, i));
					// Entries with an unknown or missing type code are skipped, so rows need not
					// match the array indexes.
					if(kind==null) {
						continue;
					}
					if(kind.needsExpansion()) {
						try {
							readFeed(files[i]);
						} catch(IOException|XmlPullParserException e) {
							// A failing feed does not stop the other entries, but it makes the
							// whole build fail in toPlaylist.
							failed=true;
						}
					} else {
						items.add(new AudioItem(files[i], kind, at(titles, i), at(descriptions, i)));
					}
				}
			} finally {
				running=false;
			}
			return(this);
		}

		private static String at(String[] values, int index) {
			// Shorter or missing arrays give null for the missing entries, e.g. an empty titles
			// array gives null titles.
			return((values!=null)&&(index<values.length) ? values[index] : null);
		}

		/** One FILE item for each RSS item with an enclosure. */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection feed=(HttpURLConnection)new URL(url).openConnection();
			// Published so cancel can disconnect it and break a blocking read.
			connection=feed;
			try {
				feed.setConnectTimeout(15000);
				feed.setReadTimeout(15000);
				if(feed.getResponseCode()!=HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP "+feed.getResponseCode()+" for "+url);
				}
				XmlPullParser parser=Xml.newPullParser();
				parser.setInput(feed.getInputStream(), null);
				String title=null, description=null, enclosure=null;
				boolean inItem=false;
				for(int event=parser.getEventType(); event!=XmlPullParser.END_DOCUMENT; event=parser.next()) {
					String name=parser.getName();
					if(event==XmlPullParser.START_TAG) {
						if("item".equals(name)) {
							inItem=true;
							// Fields are reset at each item so values never carry over from the
							// previous item.
							title=description=enclosure=null;
						} else if(inItem&&"title".equals(name)) {
							// nextText reads the element's text and leaves the parser on its end
							// tag.
							title=parser.nextText();
						} else if(inItem&&"description".equals(name)) {
							description=parser.nextText();
						} else if(inItem&&"enclosure".equals(name)) {
							enclosure=parser.getAttributeValue(null, "url");
						}
					} else if((event==XmlPullParser.END_TAG)&&"item".equals(name)) {
						inItem=false;
						if(enclosure!=null) {
							items.add(new AudioItem(enclosure, AudioItem.Kind.FILE, title, description));
						}
					}
				}
			} finally {
				feed.disconnect();
				connection=null;
			}
		}

		/** Null when a feed could not be read. */
		public Playlist toPlaylist() {
			if(failed) {
				return(null);
			}
			// Copies the rows so the playlist does not change with later addTracks calls.
			Playlist playlist=new Playlist(new ArrayList<AudioItem>(items));
			playlist.className=className;
			playlist.cacheKey=cacheKey;
			playlist.folder=folder;
			playlist.expandMode=expandMode;
			playlist.repeatMode=repeatMode;
			playlist.shuffleMode=shuffleMode;
			// A shuffled playlist starts with a random order, with the current row 0 first.
			if(shuffleMode==ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return(playlist);
		}

		public void cancel() {
			cancelled=true;
			// Read once into a local because the worker clears the field in its finally.
			HttpURLConnection running=connection;
			if(running!=null) {
				running.disconnect();
			}
		}

		public boolean isCancelled() {
			return(cancelled);
		}

		public boolean isPending() {
			// True only before addTracks has started and while the builder is not cancelled.
			return(!started&&!cancelled);
		}

		public boolean isRunning() {
			return(running);
		}
	}

	/**
	 * Reads and writes a playlist as JSON in app-private storage.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile so another thread can read it, or set CANCELLED, while a read runs.
		 */
		public volatile LoaderState state=LoaderState.PENDING;
		/** When the file was written. */
		public long savedTimeMillis;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist=playlist;
		}

		/** A missing file throws FileNotFoundException; malformed JSON only sets FAILED. */
		public void readFile(Context context, String fileName) throws IOException {
			// A loader cancelled before the read starts does nothing.
			if(state==LoaderState.CANCELLED) {
				return;
			}
			state=LoaderState.RUNNING;
			String text;
			try(InputStream in=context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes=new ByteArrayOutputStream();
				byte[] buffer=new byte[8192];
				for(int count=in.read(buffer); count>=0; count=in.read(buffer)) {
					bytes.write(buffer, 0, count);
				}
				text=new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			} catch(IOException e) {
				// The stream error is rethrown after the state is marked FAILED.
				finish(LoaderState.FAILED);
				throw e;
			}
			try {
				json=new JSONObject(text);
				// A missing savedTimeMillis counts as malformed JSON.
				savedTimeMillis=json.getLong("savedTimeMillis");
				finish(LoaderState.FINISHED);
			} catch(JSONException e) {
				json=null;
				finish(LoaderState.FAILED);
			}
		}

		private void finish(LoaderState result) {
			// A CANCELLED state is never overwritten by the outcome.
			if(state!=LoaderState.CANCELLED) {
				state=result;
			}
		}

		public boolean isCancelled() {
			return(state==LoaderState.CANCELLED);
		}

		public boolean hasFailed() {
			return(state==LoaderState.FAILED);
		}

		public boolean isPending() {
			return(state==LoaderState.PENDING);
		}

		public boolean isRunning() {
			return(state==LoaderState.RUNNING);
		}

		/** The playlist read from the file, null if nothing valid was read. */
		public Playlist toPlaylist(Context context) {
			// json is set only by a successful readFile.
			if(json==null) {
				return(null);
			}
			try {
				JSONArray array=json.getJSONArray("items");
				List<AudioItem> items=new ArrayList<AudioItem>();
				for(int i=0; i<array.length(); i++) {
					JSONObject entry=array.getJSONObject(i);
					// An unknown kind name makes valueOf throw, which fails the whole playlist.
					AudioItem item=new AudioItem(entry.getString("uri"), AudioItem.Kind.valueOf(entry.getString("kind")),
							text(entry, "title"), text(entry, "description"));
					item.artist=text(entry, "artist");
					item.album=text(entry, "album");
					item.year=text(entry, "year");
					items.add(item);
				}
				Playlist result=new Playlist(items);
				result.className=text(json, "className");
				result.cacheKey=text(json, "cacheKey");
				result.folder=text(json, "folder");
				result.expandMode=ExpandMode.valueOf(json.getString("expandMode"));
				result.repeatMode=RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode=ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray order=json.getJSONArray("order");
				// An order of the wrong length is ignored, and the identity order from the
				// constructor is kept.
				if(order.length()==items.size()) {
					result.order.clear();
					for(int i=0; i<order.length(); i++) {
						result.order.add(order.getInt(i));
					}
				}
				// A stored index outside the rows leaves the constructor's 0, or -1 when there are
				// no rows.
				result.setCurrentIndex(json.getInt("currentIndex"));
				return(result);
			} catch(JSONException|IllegalArgumentException e) {
				return(null);
			}
		}

		private static String text(JSONObject object, String name) {
			// Missing or null keys give null; other values are read as strings.
			return(object.isNull(name) ? null : object.optString(name));
		}

		/** Writes the playlist to a temporary file that then replaces the old one. */
		public void writeFile(Context context, String fileName) throws IOException {
			// Unlike readFile, writing sets RUNNING even after an earlier CANCELLED.
			state=LoaderState.RUNNING;
			try {
				JSONObject out=new JSONObject();
				out.put("className", playlist.className);
				out.put("cacheKey", playlist.cacheKey);
				out.put("folder", playlist.folder);
				out.put("expandMode", playlist.expandMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("currentIndex", playlist.currentIndex);
				out.put("order", new JSONArray(playlist.order));
				// The time is taken just before writing and is read back by readFile.
				savedTimeMillis=System.currentTimeMillis();
				out.put("savedTimeMillis", savedTimeMillis);
				JSONArray array=new JSONArray();
				for(AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("kind", item.streamInfo.name())
							.put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.put("items", array);
				// Writing the ".tmp" file first means an interrupted write leaves the old file
				// intact.
				String temporary=fileName+".tmp";
				try(OutputStream stream=context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				File file=context.getFileStreamPath(fileName);
				// A failed rename surfaces as an IOException.
				if(!context.getFileStreamPath(temporary).renameTo(file)) {
					throw new IOException("Cannot replace "+file);
				}
				finish(LoaderState.FINISHED);
			} catch(JSONException e) {
				finish(LoaderState.FAILED);
				// JSON errors are rethrown wrapped in IOException, so callers handle one exception
				// type.
				throw new IOException(e);
			}
		}
	}
}
