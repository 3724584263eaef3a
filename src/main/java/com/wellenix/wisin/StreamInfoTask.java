package com.wellenix.wisin;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its server's SHOUTcast v1 status page, /7.html:
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class StreamInfoTask extends InfoLoadTask<String, DownloadResult> {
	/** On failure, onError comes first and then onResult with the empty result. */
	public interface ResultListener {
		void onResult(DownloadResult result);

		void onError(String url, int code);
	}

	/** No status page: not http(s), malformed, or an HTTP status other than 200. */
	static final int NO_STATUS_PAGE=-1;
	/** The page could not be read in time. */
	static final int NOT_READ=-2;
	/** The page is not in the 7.html format. */
	static final int NOT_STATUS_FORMAT=-3;

	private final ResultListener listener;
	private String url;
	private int error;

	public StreamInfoTask(ResultListener listener) {
		this.listener=listener;
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		url=urls[0];
		try {
			URL stream=new URL(url);
			if(!stream.getProtocol().equals("http")&&!stream.getProtocol().equals("https")) {
				error=NO_STATUS_PAGE;
				return(null);
			}
			HttpURLConnection connection=(HttpURLConnection)new URL(stream, "/7.html").openConnection();
			try {
				// A v1 server answers other agents with the audio itself.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK) {
					error=NO_STATUS_PAGE;
					return(null);
				}
				ByteArrayOutputStream body=new ByteArrayOutputStream();
				try(InputStream in=connection.getInputStream()) {
					byte[] buffer=new byte[4096];
					for(int count=in.read(buffer); (count>=0)&&(body.size()<65536); count=in.read(buffer)) {
						body.write(buffer, 0, count);
					}
				}
				DownloadResult result=parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
				if(result==null) {
					error=NOT_STATUS_FORMAT;
				}
				return(result);
			} finally {
				connection.disconnect();
			}
		} catch(MalformedURLException e) {
			error=NO_STATUS_PAGE;
		} catch(IOException e) {
			error=NOT_READ;
		}
		return(null);
	}

	/** The statistics in the page's body, null when it is not in that format. */
	static DownloadResult parse(String page) {
		String text=page;
		int body=text.toLowerCase().indexOf("<body");
		if(body>=0) {
			text=text.substring(text.indexOf('>', body)+1);
			int end=text.toLowerCase().indexOf("</body>");
			if(end>=0) {
				text=text.substring(0, end);
			}
		}
		String[] fields=text.replaceAll("<[^>]*>", "").split(",", 7);
		if(fields.length!=7) {
			return(null);
		}
		DownloadResult result=new DownloadResult();
		try {
			result.currentListeners=Integer.parseInt(fields[0].trim());
			result.online=Integer.parseInt(fields[1].trim());
			result.peakListeners=Integer.parseInt(fields[2].trim());
			result.maxListeners=Integer.parseInt(fields[3].trim());
			result.uniqueListeners=Integer.parseInt(fields[4].trim());
			result.bitrate=Integer.parseInt(fields[5].trim());
		} catch(NumberFormatException e) {
			return(null);
		}
		result.songTitle=Html.fromHtml(fields[6]).toString().trim();
		return(result);
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if(result!=null) {
			listener.onResult(result);
		} else {
			listener.onError(url, error);
			listener.onResult(DownloadResult.empty());
		}
	}
}
