/*
 * A mutable track record passed between components as a Parcelable. Kind decides how an item is
 * treated: isDownloadable needs FILE and an http or https uri. isSameTrackAs treats two items as
 * one track when uri, kind and title match, and ignores the description, artist, album and year.
 */
package com.wellenix.wisin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the exact location string and the key of every cache call.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of an item; the codes in the track-type arrays are the names in lower case.
	 */
	public enum Kind {
		ASSET, FILE, STREAM, FEED;

		public boolean isLive() {
			return(this==STREAM);
		}

		public boolean needsExpansion() {
			return(this==FEED);
		}

		/** Null for an unknown code. */
		public static Kind fromCode(String code) {
			for(Kind kind : values()) {
				// Matching ignores case, so "stream" gives STREAM. An unknown code or null gives
				// null.
				if(kind.name().equalsIgnoreCase(code)) {
					return(kind);
				}
			}
			return(null);
		}
	}

	/**
	 * A shared placeholder. isSameTrackAs never matches it with anything, not even itself.
	 */
	private static final AudioItem EMPTY=new AudioItem("", Kind.FILE, "", "");

	public String uri;
	public Kind streamInfo;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, Kind streamInfo, String title, String description) {
		this.uri=uri;
		this.streamInfo=streamInfo;
		this.title=title;
		this.description=description;
	}

	public static AudioItem empty() {
		return(EMPTY);
	}

	public boolean isAsset() {
		return(streamInfo==Kind.ASSET);
	}

	public boolean isRemote() {
		return((uri!=null)&&(uri.startsWith("http://")||uri.startsWith("https://")));
	}

	public boolean isDownloadable() {
		return((streamInfo==Kind.FILE)&&isRemote());
	}

	public boolean isSameTrackAs(AudioItem other) {
		if((other==null)||(other==EMPTY)||(this==EMPTY)) {
			return(false);
		}
		return(equal(uri, other.uri)&&(streamInfo==other.streamInfo)&&equal(title, other.title));
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Identity comes first. isSameTrack(EMPTY, EMPTY) and isSameTrack(null, null) are true,
		// while EMPTY.isSameTrackAs(EMPTY) is false.
		return((a==b)||((a!=null)&&a.isSameTrackAs(b)));
	}

	private static boolean equal(String a, String b) {
		return((a==null) ? (b==null) : a.equals(b));
	}

	@Override
	public int describeContents() {
		return(0);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		// The kind travels as its name, with null kept as null. Kind.valueOf throws on an unknown
		// name when it is read back.
		out.writeString((streamInfo==null) ? null : streamInfo.name());
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR=new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri=in.readString();
			String kind=in.readString();
			// Arguments are evaluated left to right, so title and description are read in the
			// order writeToParcel wrote them.
			AudioItem item=new AudioItem(uri, (kind==null) ? null : Kind.valueOf(kind), in.readString(), in.readString());
			item.artist=in.readString();
			item.album=in.readString();
			item.year=in.readString();
			return(item);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return(new AudioItem[size]);
		}
	};
}
