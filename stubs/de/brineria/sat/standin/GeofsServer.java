// Stand-in for the geodata server (geofs): its SOAP 1.1 service for sessions, login, features and media content, on 127.0.0.1.
package de.brineria.sat.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.brineria.sat.backend.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Keeps everything in memory. A call is the SOAP Body's element in urn:geofs named after the method,
 * SOAPAction "urn:geofs#method", parameters as child elements; the answer is methodResponse/return,
 * errors are Faults (HTTP 500).
 */
public class GeofsServer implements HttpHandler
{
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS = "urn:geofs";

	private final String user;
	private final String password;
	private final HttpServer server;
	// session id -> token (null until getToken)
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Set<String> loggedIn = new HashSet<String>();
	// feature type -> id -> fields
	private final Map<String, Map<Integer, Map<String, Object>>> features = new HashMap<String, Map<Integer, Map<String, Object>>>();
	// mid -> fields of the media content
	private final Map<Integer, Map<String, Object>> media = new HashMap<Integer, Map<String, Object>>();
	private int lastId;
	private int lastMid;

	public GeofsServer(String user, String password, int port) throws IOException
	{
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/geofs", this);
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	public String endpoint() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/geofs"; }

	/** Points the app at this server and its account. */
	public void pointConfig()
	{
		Config.geofsEndpoint = endpoint();
		Config.geofsUser = user;
		Config.geofsPwd = password;
	}

	/** The stored features of a type by id, as field -> value (nested maps for nested features). */
	public synchronized Map<Integer, Map<String, Object>> features(String type)
	{
		Map<Integer, Map<String, Object>> f = features.get(type);
		return f == null ? new LinkedHashMap<Integer, Map<String, Object>>() : new LinkedHashMap<Integer, Map<String, Object>>(f);
	}

	/** The media content stored for mid (upload_name, size, content_format, content in Base64), or null. */
	public synchronized Map<String, Object> media(int mid) { return media.get(mid); }

	public void handle(HttpExchange ex) throws IOException
	{
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node call = factory.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS(ENV, "Body").item(0);
			call = call == null ? null : call.getFirstChild();
			while (call != null && !(call instanceof Element))
				call = call.getNextSibling();
			if (call == null || !NS.equals(call.getNamespaceURI()))
				throw new IllegalArgumentException("no " + NS + " call in the SOAP Body");
			String method = call.getLocalName();
			if (!("\"" + NS + "#" + method + "\"").equals(ex.getRequestHeaders().getFirst("SOAPAction")))
				throw new IllegalArgumentException("SOAPAction does not match " + method);
			Object answer = answer(method, children((Element) call));
			body = "<g:" + method + "Response xmlns:g=\"" + NS + "\">" + xml("return", answer) + "</g:" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			String code = e instanceof IllegalArgumentException || e instanceof SAXException ? "Client" : "Server";
			body = "<soapenv:Fault><faultcode>soapenv:" + code + "</faultcode>" + xml("faultstring", e.getMessage()) + xml("faultactor", endpoint()) + "</soapenv:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Runs one call; an IllegalArgumentException becomes a Client Fault. */
	private synchronized Object answer(String method, Map<String, Object> p)
	{
		String session = (String) p.get("sessionId");
		if (method.equals("createSession")) {
			session = UUID.randomUUID().toString();
			sessions.put(session, null);
			return session;
		}
		if (!sessions.containsKey(session))
			throw new IllegalArgumentException("unknown session");
		if (method.equals("getToken")) {
			String token = UUID.randomUUID().toString();
			sessions.put(session, token);
			return token;
		}
		if (method.equals("sLogin")) {
			String token = sessions.get(session);
			if (token == null || !token.equals(p.get("token")) || !user.equals(p.get("user")) || !password.equals(p.get("password")))
				throw new IllegalArgumentException("login refused");
			loggedIn.add(session);
			return "true";
		}
		if (!loggedIn.contains(session))
			throw new IllegalArgumentException("session not logged in");
		if (method.equals("sLogoff")) {
			sessions.remove(session);
			loggedIn.remove(session);
			return "true";
		}
		String type = (String) p.get("featureType");
		if (method.equals("insertFeature")) {
			Map<String, Object> feature = map(p.get("feature"), "no feature");
			if (feature.get("fb_media") != null)
				map(feature.get("fb_media"), "fb_media without fields").put("mid", String.valueOf(++lastMid));
			if (!features.containsKey(type))
				features.put(type, new LinkedHashMap<Integer, Map<String, Object>>());
			features.get(type).put(++lastId, feature);
			return lastId;
		}
		Map<Integer, Map<String, Object>> ofType = features.get(type);
		Map<String, Object> feature = ofType == null ? null : ofType.get(Integer.valueOf((String) p.get("fid")));
		if (feature == null)
			throw new IllegalArgumentException("unknown feature");
		if (method.equals("getFeatureById"))
			return feature;
		if (method.equals("setMediaContent")) {
			Object m = feature.get("fb_media");
			if (!(m instanceof Map) || !((Map<?, ?>) m).get("mid").equals(p.get("mid")))
				throw new IllegalArgumentException("unknown media");
			media.put(Integer.valueOf((String) p.get("mid")), map(p.get("content"), "no content"));
			return "true";
		}
		throw new IllegalArgumentException("unknown method " + method);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value, String error)
	{
		if (!(value instanceof Map))
			throw new IllegalArgumentException(error);
		return (Map<String, Object>) value;
	}

	private static Map<String, Object> children(Element e)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Map<String, Object> sub = children((Element) n);
				m.put(n.getLocalName(), sub.isEmpty() ? n.getTextContent() : sub);
			}
		}
		return m;
	}

	private static String xml(String name, Object value)
	{
		StringBuilder sb = new StringBuilder("<" + name + ">");
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				sb.append(xml((String) e.getKey(), e.getValue()));
		} else {
			sb.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		return sb.append("</" + name + ">").toString();
	}

	public static void main(String[] args) throws IOException
	{
		GeofsServer server = new GeofsServer(args[1], args[2], Integer.parseInt(args[0]));
		server.start();
		System.out.println(server.endpoint());
	}
}
