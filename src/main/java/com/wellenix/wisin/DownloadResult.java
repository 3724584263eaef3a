package com.wellenix.wisin;

/**
 * A live stream's statistics from its server's status page.
 */
public class DownloadResult {
	private static final DownloadResult EMPTY=new DownloadResult();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle="";

	/** The shared result that stands for none. */
	public static DownloadResult empty() {
		return(EMPTY);
	}

	/** Never null. */
	public String streamTitle() {
		return(songTitle);
	}
}
