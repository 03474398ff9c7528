/*
 * Stand-in for a VMware vCenter's vim25 SOAP endpoint (https://host:PORT/sdk), for the calls the
 * server's vijava client makes: RetrieveServiceContent, Login, Logout, CurrentTime,
 * RetrieveProperties(Ex) for the session, the HostSystems, Datastores, the root folder's triggered
 * alarms, alarm and entity names, and QueryEvents. The inventory comes from a JSON data file (see
 * stubs/vcenter/demo.json): about info, users and passwords, objects by type and id with their
 * property values, triggered alarms, and events, each appearing "after" seconds past the start.
 * Sessions follow the vmware_soap_session cookie; a wrong login gets the InvalidLogin fault and
 * calls without a login NotAuthenticated. It listens on 127.0.0.1 with the stand-ins' certificate.
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" com.beldelia.stubs.VCenterStandIn PORT DATAFILE KEYFILE
 *
 * and start the server with -Dbeldelia.vcenterPort=PORT; hosts of machine type 4 named 127.0.0.1
 * (or localhost) then talk to it.
 */
package com.beldelia.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

public final class VCenterStandIn {
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
			+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";
	private static final String ROOT = "group-d1";
	private static final Pattern COOKIE = Pattern.compile("vmware_soap_session=\"?([0-9a-f-]+)");
	/** Properties whose values are vim25 enumerations. */
	private static final Map<String, String> ENUMS = Map.of("overallStatus", "ManagedEntityStatus", "runtime.connectionState",
			"HostSystemConnectionState");

	private final JsonNode data;
	private final long started = System.currentTimeMillis();
	/** Session cookie -> logged-in user ("" before login). */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	private VCenterStandIn(JsonNode data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("vCenter stand-in on " + start(Integer.parseInt(args[0]), args[1], args[2]));
	}

	/** Starts on 127.0.0.1 (port 0 = a free one) and returns the SDK URL. */
	public static String start(int port, String dataFile, String keyFile) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.server(keyFile)));
		server.createContext("/sdk", new VCenterStandIn(new ObjectMapper().readTree(new File(dataFile)))::handle);
		server.start();
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/sdk";
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Matcher m = COOKIE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			String cookie = m.find() ? m.group(1) : "";
			if (!sessions.containsKey(cookie)) {
				cookie = UUID.randomUUID().toString();
				sessions.put(cookie, "");
				exchange.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=\"" + cookie + "\"; Path=/; HttpOnly; Secure");
			}
			String reply;
			int status = 200;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
				Element call = first(first(request.getDocumentElement(), "Body"), null);
				System.out.println("vCenter stand-in: " + call.getLocalName() + " (" + sessions.get(cookie) + ")");
				reply = "<" + call.getLocalName() + "Response xmlns=\"urn:vim25\">" + call(cookie, call) + "</" + call.getLocalName()
						+ "Response>";
			} catch (Fault fault) {
				status = 500;
				reply = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + escape(fault.getMessage())
						+ "</faultstring><detail><" + fault.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + fault.type + "\"></" + fault.type
						+ "Fault></detail></soapenv:Fault>";
			} catch (Exception e) {
				status = 500;
				reply = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + escape(String.valueOf(e))
						+ "</faultstring></soapenv:Fault>";
			}
			byte[] body = (ENVELOPE + reply + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
		}
	}

	/** The returnval elements of the call's response. */
	private String call(String cookie, Element call) throws Exception {
		String op = call.getLocalName();
		if (op.equals("RetrieveServiceContent")) return serviceContent();
		if (op.equals("Login")) {
			String user = text(call, "userName");
			if (!data.path("users").path(user).asText("\0").equals(text(call, "password")))
				throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
			sessions.put(cookie, user);
			return "<returnval>" + session(cookie) + "</returnval>";
		}
		if (sessions.get(cookie).isEmpty()) throw new Fault("NotAuthenticated", "The session is not authenticated.");
		switch (op) {
			case "Logout":
				sessions.remove(cookie);
				return "";
			case "CurrentTime":
				return "<returnval>" + Instant.now() + "</returnval>";
			case "QueryEvents":
				// Only the filter's time.beginTime is read. The rest of the EventFilterSpec is
				// ignored: entities, event types, end time and user. vCenter applies all of these,
				// but here every data-file event that has happened since beginTime is returned.
				return events(first(first(call, "filter"), "time"));
			case "RetrieveProperties":
			case "RetrievePropertiesEx":
				// Only the first specSet is read, and in it only the first propSet and objectSet;
				// vCenter answers every one. RetrievePropertiesEx options such as maxObjects are
				// ignored and no continuation token is ever sent, so one reply holds all objects.
				List<String> objects = objects(cookie, first(call, "specSet"));
				StringBuilder xml = new StringBuilder();
				for (String object : objects) xml.append(op.equals("RetrieveProperties") ? "<returnval>" : "<objects>").append(object)
						.append(op.equals("RetrieveProperties") ? "</returnval>" : "</objects>");
				return op.equals("RetrieveProperties") || objects.isEmpty() ? xml.toString() : "<returnval>" + xml + "</returnval>";
			default:
				// vCenter implements these other methods; here each one answers a NotSupported
				// fault with status 500.
				throw new Fault("NotSupported", op + " is not supported by the stand-in.");
		}
	}

	private String serviceContent() {
		StringBuilder about = new StringBuilder();
		data.path("about").fields().forEachRemaining(f -> about.append(leaf(f.getKey(), f.getValue().asText())));
		return "<returnval><rootFolder type=\"Folder\">" + ROOT + "</rootFolder>"
				+ "<propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector><about>" + about + "</about>"
				+ "<sessionManager type=\"SessionManager\">SessionManager</sessionManager>"
				+ "<alarmManager type=\"AlarmManager\">AlarmManager</alarmManager>"
				+ "<eventManager type=\"EventManager\">EventManager</eventManager></returnval>";
	}

	private String session(String cookie) {
		return leaf("key", cookie) + leaf("userName", sessions.get(cookie)) + leaf("fullName", sessions.get(cookie))
				+ "<loginTime>" + Instant.ofEpochMilli(started) + "</loginTime><lastActiveTime>" + Instant.now() + "</lastActiveTime>"
				+ leaf("locale", "en") + leaf("messageLocale", "en");
	}

	/**
	 * ObjectContents for a PropertyFilterSpec: with a traversal (selectSet) every object of the
	 * property type, otherwise the named object.
	 */
	private List<String> objects(String cookie, Element spec) throws Exception {
		Element propSet = first(spec, "propSet"), objectSet = first(spec, "objectSet");
		String type = text(propSet, "type");
		List<String> paths = new ArrayList<>();
		// The PropertySpec's all flag is ignored, so only the listed pathSet entries are ever
		// returned.
		for (Node n = propSet.getFirstChild(); n != null; n = n.getNextSibling())
			if ("pathSet".equals(n.getLocalName())) paths.add(n.getTextContent());
		Element obj = first(objectSet, "obj");
		List<String> ids = new ArrayList<>();
		// Any selectSet counts as reaching every object of the type in the data file. The
		// TraversalSpec paths it holds, which vCenter follows from the start object, are not read.
		if (first(objectSet, "selectSet") != null) data.path("objects").path(type).fieldNames().forEachRemaining(ids::add);
		else if (obj.getAttribute("type").equals(type)) ids.add(obj.getTextContent());
		List<String> result = new ArrayList<>();
		for (String id : ids) {
			StringBuilder props = new StringBuilder();
			for (String path : paths) {
				String value = value(cookie, type, id, path);
				// An unknown path is left out silently, where vCenter answers an InvalidProperty
				// fault.
				if (value != null) props.append("<propSet><name>").append(path).append("</name>").append(value).append("</propSet>");
			}
			if (value(cookie, type, id, "") != null) result.add("<obj type=\"" + type + "\">" + id + "</obj>" + props);
		}
		return result;
	}

	/** The val element of a property, null when the object or property is absent ("" path: the object exists). */
	private String value(String cookie, String type, String id, String path) {
		if (type.equals("SessionManager")) return path.isEmpty() ? "" : path.equals("currentSession")
				? "<val xsi:type=\"UserSession\">" + session(cookie) + "</val>" : null;
		if (type.equals("Folder") && id.equals(ROOT)) return path.isEmpty() ? "" : path.equals("triggeredAlarmState") ? alarms()
				: path.equals("name") ? "<val xsi:type=\"xsd:string\">Datacenters</val>" : null;
		JsonNode object = data.path("objects").path(type).path(id);
		if (object.isMissingNode()) return null;
		if (path.isEmpty()) return "";
		// enabled is always true and only name and key are filled, whatever the alarm's real
		// settings.
		if (type.equals("Alarm") && path.equals("info"))
			return "<val xsi:type=\"AlarmInfo\">" + leaf("name", object.path("name").asText()) + leaf("enabled", "true") + leaf("key", id)
					+ "</val>";
		JsonNode v = object.path(path);
		if (v.isMissingNode()) return null;
		String xsi = v.isBoolean() ? "xsd:boolean" : v.canConvertToInt() ? "xsd:int" : v.isIntegralNumber() ? "xsd:long"
				: ENUMS.getOrDefault(path, "xsd:string");
		return "<val xsi:type=\"" + xsi + "\">" + escape(v.asText()) + "</val>";
	}

	private String alarms() {
		StringBuilder xml = new StringBuilder("<val xsi:type=\"ArrayOfAlarmState\">");
		for (JsonNode alarm : data.path("alarms")) {
			String[] entity = alarm.path("entity").asText().split(":", 2);
			xml.append("<AlarmState>").append(leaf("key", alarm.path("alarm").asText() + "." + entity[1]))
					.append("<entity type=\"").append(entity[0]).append("\">").append(entity[1]).append("</entity>")
					.append("<alarm type=\"Alarm\">").append(alarm.path("alarm").asText()).append("</alarm>")
					.append(leaf("overallStatus", alarm.path("status").asText())).append("<time>").append(Instant.ofEpochMilli(started))
					.append("</time>").append(leaf("acknowledged", "false")).append("</AlarmState>");
		}
		return xml.append("</val>").toString();
	}

	/** Events that have happened ("after" seconds past the start) since the filter's begin time. */
	private String events(Element time) throws Exception {
		long begin = time == null || first(time, "beginTime") == null ? 0
				: DatatypeFactory.newInstance().newXMLGregorianCalendar(text(time, "beginTime")).toGregorianCalendar().getTimeInMillis();
		long now = System.currentTimeMillis();
		StringBuilder xml = new StringBuilder();
		for (JsonNode event : data.path("events")) {
			long at = started + event.path("after").asLong() * 1000;
			if (at < begin || at > now) continue;
			xml.append("<returnval xsi:type=\"").append(event.path("type").asText()).append("\">").append(leaf("key", event.path("key").asText()))
					.append(leaf("chainId", event.path("key").asText())).append("<createdTime>").append(Instant.ofEpochMilli(at))
					.append("</createdTime>").append(leaf("userName", event.path("userName").asText()))
					.append(leaf("fullFormattedMessage", event.path("message").asText())).append("</returnval>");
		}
		return xml.toString();
	}

	/** First child element with the local name (null = any), or null. */
	private static Element first(Element parent, String name) {
		if (parent == null) return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e && (name == null || name.equals(e.getLocalName()))) return e;
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = first(parent, name);
		return e == null ? "" : e.getTextContent();
	}

	private static String leaf(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static final class Fault extends Exception {
		final String type;

		Fault(String type, String message) {
			super(message);
			this.type = type;
		}
	}
}
