// Stand-in for the vendor's web servers (skin key pages, button pages and images, dealer pages,
// checkfir.json and firmware images) and for Google's geocoder, for runs and tests. It listens on
// 127.0.0.1:8093 (the http.proxyHost/http.proxyPort the app's HttpURLConnection requests go
// through, and the firmware URLs that checkfir.json names) and 127.0.0.1:80 (maps.googleapis.com
// through the jdk.net.hosts.file stubs/hosts/hosts). A request for host H, path P and query Q is
// answered with the classpath file vendor/H/P or vendor/H/P/Q, lower-cased since the vendor's
// servers match paths case-insensitively; the geocoder looks the country up in google/geocode.txt.
package com.torrorix.keydiyentry.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class VendorServer {

	// kept in the system properties, so that the copies of this class in different Robolectric
	// sandboxes (class loaders) share one server
	private static final String KEY = VendorServer.class.getName();

	public static synchronized void start() {
		if (System.getProperties().get(KEY) != null)
			return;
		try {
			HttpServer[] s = { listen(8093), listen(80) };
			// the dispatcher threads inherit daemon status from the thread that starts them
			Thread starter = new Thread(() -> {
				s[0].start();
				s[1].start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			System.getProperties().put(KEY, s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void stop() {
		HttpServer[] servers = (HttpServer[]) System.getProperties().remove(KEY);
		if (servers == null)
			return;
		for (HttpServer s : servers)
			s.stop(0);
	}

	private static HttpServer listen(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", VendorServer::handle);
		return s;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			URI uri = ex.getRequestURI();
			// proxied requests carry an absolute URI, direct ones a Host header
			String host = uri.getHost() != null ? uri.getHost()
					: ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			byte[] body;
			String type;
			if (host.equals("maps.googleapis.com") && uri.getPath().equals("/maps/api/geocode/json")) {
				body = geocode(uri.getQuery()).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=UTF-8";
			} else {
				String name = "/vendor/" + host + uri.getPath() + (uri.getQuery() != null ? "/" + uri.getQuery() : "");
				body = read(name.toLowerCase());
				type = name.endsWith(".png") ? "image/png" : name.endsWith(".bin") ? "application/octet-stream"
						: name.endsWith(".json") ? "application/json" : "text/html; charset=utf-8";
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** A regular file on the classpath, or null. */
	private static byte[] read(String name) throws IOException {
		URL url = VendorServer.class.getResource(name);
		try {
			if (url == null || url.getProtocol().equals("file") && !new File(url.toURI()).isFile())
				return null;
		} catch (Exception e) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Reverse geocoding of "latlng=lat,lng&...": the first row of google/geocode.txt whose box
	 * holds the point gives the locality (or "-") and the country.
	 */
	private static String geocode(String query) throws IOException {
		String[] latLng = query.replaceFirst("^.*latlng=([^&]*).*$", "$1").split(",");
		double lat = Double.parseDouble(latLng[0]);
		double lng = Double.parseDouble(latLng[1]);
		for (String line : new String(read("/google/geocode.txt"), StandardCharsets.UTF_8).split("\n")) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			String[] box = f[0].trim().split("\\s+");
			if (lat < Double.parseDouble(box[0]) || lng < Double.parseDouble(box[1])
					|| lat > Double.parseDouble(box[2]) || lng > Double.parseDouble(box[3]))
				continue;
			String locality = f[1].trim(), country = f[2].trim(), code = f[3].trim();
			String components = "{\"long_name\":\"" + country + "\",\"short_name\":\"" + code
					+ "\",\"types\":[\"country\",\"political\"]}";
			if (!locality.equals("-"))
				components = "{\"long_name\":\"" + locality + "\",\"short_name\":\"" + locality
						+ "\",\"types\":[\"locality\",\"political\"]}," + components;
			return "{\"results\":[{\"address_components\":[" + components + "],\"formatted_address\":\""
					+ (locality.equals("-") ? "" : locality + ", ") + country + "\",\"types\":[\""
					+ (locality.equals("-") ? "country" : "locality") + "\",\"political\"]}],\"status\":\"OK\"}";
		}
		return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
	}
}
