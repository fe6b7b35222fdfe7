// Stand-in for the festival's data server: the event export (actors, stages, events as JSON), the city news XML and the pictures.
package de.brineria.sat.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.brineria.sat.backend.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serves the files of a data folder, read fresh on every request, on 127.0.0.1. */
public class FestivalServer implements HttpHandler
{
	private final File dir;
	private final HttpServer server;

	public FestivalServer(File dataDir, int port) throws IOException
	{
		dir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String baseUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	/** Points Config's download URLs at this server, keeping their paths and queries. */
	public void pointConfig()
	{
		Config.actorUrl = onThis(Config.actorUrl);
		Config.stagesUrl = onThis(Config.stagesUrl);
		Config.eventUrl = onThis(Config.eventUrl);
		Config.newsUrl = onThis(Config.newsUrl);
	}

	private String onThis(String url)
	{
		return baseUrl() + url.replaceFirst("^[a-z]+://[^/]*", "");
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String type = null;
		byte[] body = null;
		try {
			if (path.equals("/de/export.html")) {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				String view = q.get("localevents[view]");
				if ("json".equals(q.get("localevents[cmd]")) && ("actor".equals(view) || "location".equals(view) || "events".equals(view))) {
					body = records(new File(dir, view + ".json"), q.get("localevents[time]")).getBytes("UTF-8");
					type = "application/json; charset=utf-8";
				}
			} else if (path.equals("/service/aktuelles/articlelist/xml/")) {
				body = swapHosts(new File(dir, "news.xml")).getBytes("UTF-8");
				type = "text/xml; charset=utf-8";
			} else {
				File f = new File(dir, path);
				if (f.isFile()) {
					body = Files.readAllBytes(f.toPath());
					type = URLConnection.guessContentTypeFromName(f.getName());
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The records of a {"data":[...]} file changed after the given time (all without one). */
	private String records(File f, String time) throws IOException, JSONException
	{
		long since = time == null ? Long.MIN_VALUE : Long.parseLong(time.trim());
		JSONArray all = new JSONObject(swapHosts(f)).getJSONArray("data");
		JSONArray newer = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject rec = all.getJSONObject(i);
			if (rec.getLong("last_modified") > since) newer.put(rec);
		}
		return new JSONObject().put("data", newer).toString();
	}

	private String swapHosts(File f) throws IOException
	{
		String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		return s.replace("http://events.example", baseUrl()).replace("http://city.example", baseUrl());
	}

	private static Map<String, String> query(String raw) throws IOException
	{
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	/** Args: [port [data folder]], defaults 8080 and stubs/data. */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		FestivalServer s = new FestivalServer(new File(args.length > 1 ? args[1] : "stubs/data"), port);
		s.start();
		System.out.println("Festival data server on " + s.baseUrl());
	}
}
