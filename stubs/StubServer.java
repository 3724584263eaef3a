/*
 * Stand-in for the remote audio server that the track lists name (http://localhost:8080/...).
 * A plain JVM program for this machine, not part of the app: it serves the sample audio files,
 * an RSS feed of them, an endless live stream looping over them, and that stream's SHOUTcast v1
 * status page /7.html computed from its own state.
 *
 * Run: java stubs/StubServer.java [port] [audio folder]   (defaults: 8080, src/main/assets)
 */
package com.wellenix.wisin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
	/** Bit rate the stream is paced at, in kbit/s; the sample files are encoded at it. */
	private static final int BITRATE=32;
	private static final int MAX_LISTENERS=32;

	private final HttpServer server;
	private final File folder;
	private final AtomicInteger listeners=new AtomicInteger();
	private final Set<String> listenerAddresses=new HashSet<String>();
	private volatile int peakListeners;
	private volatile String songTitle="";

	public StubServer(int port, File folder) throws IOException {
		this.folder=folder;
		server=HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread=new Thread(runnable, "stub-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port=(args.length>0) ? Integer.parseInt(args[0]) : 8080;
		File folder=new File((args.length>1) ? args[1] : "src/main/assets");
		StubServer stub=new StubServer(port, folder).start();
		System.out.println("Serving "+folder+" on http://localhost:"+stub.getPort()+"/");
	}

	public StubServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService)server.getExecutor()).shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private File[] audioFiles() {
		File[] files=folder.listFiles((dir, name) -> name.endsWith(".mp3"));
		if(files==null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path=exchange.getRequestURI().getPath();
		try {
			if(path.startsWith("/files/")&&!path.contains("..")) {
				File file=new File(folder, path.substring("/files/".length()));
				if(file.isFile()) {
					send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
					return;
				}
			} else if(path.equals("/feed.xml")) {
				send(exchange, 200, "application/rss+xml", feed(exchange).getBytes(StandardCharsets.UTF_8));
				return;
			} else if(path.equals("/7.html")) {
				// The second field, the stream status, is fixed at 1 here, whereas a SHOUTcast v1
				// server reports 0 when no source is connected; the fourth field, the listener
				// limit, is only reported, since stream() admits any number of listeners.
				String body="<html><body>"+listeners.get()+",1,"+peakListeners+","+MAX_LISTENERS+","
						+listenerAddresses.size()+","+BITRATE+","+songTitle+"</body></html>";
				send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
				return;
			} else if(path.equals("/stream")) {
				stream(exchange);
				return;
			}
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private String feed(HttpExchange exchange) {
		String base="http://"+exchange.getRequestHeaders().getFirst("Host");
		StringBuilder xml=new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
				+"<title>Samples</title><link>"+base+"/</link><description>Sample episodes</description>\n");
		int number=0;
		for(File file : audioFiles()) {
			number++;
			xml.append("<item><title>Episode ").append(number).append("</title>")
					.append("<description>").append(file.getName()).append("</description>")
					.append("<enclosure url=\"").append(base).append("/files/").append(file.getName())
					.append("\" length=\"").append(file.length()).append("\" type=\"audio/mpeg\"/></item>\n");
		}
		return xml.append("</channel></rss>\n").toString();
	}

	/** Loops over the audio files at the stream's bit rate until the listener goes away. */
	private void stream(HttpExchange exchange) throws IOException {
		int count=listeners.incrementAndGet();
		synchronized(listenerAddresses) {
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
			peakListeners=Math.max(peakListeners, count);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out=exchange.getResponseBody();
			int chunk=BITRATE*1000/8/4;
			while(true) {
				File[] files=audioFiles();
				if(files.length==0) {
					return;
				}
				for(File file : files) {
					songTitle=file.getName();
					byte[] data=Files.readAllBytes(file.toPath());
					for(int offset=0; offset<data.length; offset+=chunk) {
						out.write(data, offset, Math.min(chunk, data.length-offset));
						out.flush();
						Thread.sleep(250);
					}
				}
			}
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch(IOException e) {
			// the listener has gone
		} finally {
			listeners.decrementAndGet();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
