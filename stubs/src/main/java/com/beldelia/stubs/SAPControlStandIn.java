/*
 * Stand-in for the web services of an SAP host: the instance start service (SOAP "urn:SAPControl" on
 * http://<host>:5<nr>13/SAPHostAgent) and the host agent (SOAP "urn:SAPHostControl" on
 * http://<host>:1128/SAPHostControl). It is not SAP software: it answers the operations this program
 * calls from a JSON data file, keeps the instance state that Start, Stop and RestartInstance change,
 * and answers a SOAP fault for anything it does not know.
 *
 * Run: java -cp <classpath> com.beldelia.stubs.SAPControlStandIn <data.json> [loopback address]
 * It listens on the address (default 127.0.0.1), port 1128 and 5<nr>13 for each instance in the data.
 * Any path is accepted. A SAPControl call on port 1128 (as a probe forwards "pipe|nr;xml") goes to the
 * instance named by the query "nr", else to the first instance.
 *
 * Data: {"instances":[{"nr","sid","hostname","version", "<Operation>": reply content, ...}],
 *        "hostcontrol":{"<Operation>": reply content, ...}}
 * A reply content is the JSON form of the reply element: objects are child elements, arrays are
 * <item> lists. ParameterValue, ReadLogFile, GetAlerts, GetDatabaseStatus and GetDatabaseProperties
 * hold one content per value of their key parameter.
 */
package com.beldelia.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One HttpServer per port passes every request to handle. handle parses the SOAP body and collects
 * the call's child elements and its aArguments pairs into params. The reply content comes first
 * from the computed state in instanceReply or hostReply, and otherwise from the operation's entry
 * in the data. That content is narrowed by the KEYS parameter, trimmed by maxentries for
 * ReadLogFile, and then rendered to XML. The stopped set, shared by all the servers, is the only
 * state that requests change.
 */
public class SAPControlStandIn {

	private static final int HOST_CONTROL_PORT = 1128;
	private static final Map<String, String> KEYS = Map.of("ParameterValue", "parameter", "ReadLogFile", "filename", "GetAlerts", "RootTid",
			"GetDatabaseStatus", "Database/Name", "GetDatabaseProperties", "Database/Name");
	private static final Set<String> NO_NAMESPACE = Set.of("Start", "Stop", "RestartInstance");

	private final JsonNode data;
	private final Map<String, JsonNode> instances = new HashMap<>();
	private final Set<String> stopped = ConcurrentHashMap.newKeySet();
	private final List<HttpServer> servers = new ArrayList<>();

	public SAPControlStandIn(File dataFile) throws IOException {
		data = new ObjectMapper().readTree(dataFile);
		for (JsonNode instance : data.path("instances"))
			instances.put(instance.path("nr").asText(), instance);
	}

	public static void main(String[] args) throws IOException {
		new SAPControlStandIn(new File(args[0])).start(args.length > 1 ? args[1] : "127.0.0.1");
	}

	/** Listens on address:1128 and address:5<nr>13 for each instance. */
	public void start(String address) throws IOException {
		listen(address, HOST_CONTROL_PORT, null);
		for (String nr : instances.keySet())
			listen(address, Integer.parseInt("5" + nr + "13"), nr);
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
	}

	private void listen(String address, int port, String nr) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", exchange -> handle(exchange, nr));
		server.start();
		servers.add(server);
		System.out.println("SAP web services stand-in on http://" + address + ":" + port + (nr == null ? " (host control)" : " (instance " + nr + ")"));
	}

	private void handle(HttpExchange exchange, String nr) throws IOException {
		String reply;
		int status = 200;
		try {
			String query = exchange.getRequestURI().getQuery();
			if (nr == null && query != null && query.startsWith("nr="))
				nr = query.substring(3);
			reply = answer(exchange.getRequestBody().readAllBytes(), nr);
		} catch (Exception e) {
			status = 500;
			reply = envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(e.getMessage()) + "</faultstring></SOAP-ENV:Fault>");
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The reply envelope for one SOAP request; an exception becomes a fault. */
	private String answer(byte[] request, String nr) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element body = child(factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement(), "Body");
		Element call = body == null ? null : child(body, null);
		if (call == null)
			throw new IllegalArgumentException("No SOAP body");
		String op = call.getLocalName();
		String target = call.getNamespaceURI() == null ? "" : call.getNamespaceURI().replace("urn:", "");
		Map<String, String> params = new HashMap<>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e)
				params.put(e.getLocalName(), e.getTextContent());
		Element arguments = child(call, "aArguments");
		if (arguments != null)
			for (Node n = arguments.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element item)
					params.put(child(item, "mKey").getTextContent(), child(item, "mValue").getTextContent());

		JsonNode source;
		if (target.equals("SAPHostControl"))
			source = data.path("hostcontrol");
		else if (target.equals("SAPControl"))
			source = nr != null ? instances.get(nr) : data.path("instances").path(0);
		else
			throw new IllegalArgumentException("Unknown service " + target);
		if (source == null || source.isMissingNode())
			throw new IllegalArgumentException("No instance " + nr);
		JsonNode content = target.equals("SAPControl") ? instanceReply(op, source) : hostReply(op);
		if (content == null)
			content = source.get(op);
		if (content != null && KEYS.containsKey(op))
			content = content.get(params.getOrDefault(KEYS.get(op), ""));
		if (content == null)
			throw new IllegalArgumentException("Invalid function or parameter: " + op);
		if (op.equals("ReadLogFile"))
			content = lastEntries((ObjectNode) content.deepCopy(), Integer.parseInt(params.getOrDefault("maxentries", "0")));

		String name = op + "Response";
		if (NO_NAMESPACE.contains(op))
			return envelope("<" + name + ">" + xml(content) + "</" + name + ">");
		return envelope("<ns:" + name + " xmlns:ns=\"urn:" + target + "\">" + xml(content) + "</ns:" + name + ">");
	}

	/** Start, Stop and RestartInstance change the state; a stopped instance reports its processes gray. */
	private JsonNode instanceReply(String op, JsonNode instance) {
		String nr = instance.path("nr").asText();
		ObjectMapper mapper = new ObjectMapper();
		switch (op) {
			// Here Start, Stop and RestartInstance change the state at once and return an empty
			// reply, whereas SAPControl only triggers them and its processes change state some
			// time afterwards.
			case "Start":
			case "RestartInstance":
				stopped.remove(nr);
				return mapper.createObjectNode();
			case "Stop":
				stopped.add(nr);
				return mapper.createObjectNode();
			case "GetProcessList":
			case "J2EEGetProcessList2":
				if (!stopped.contains(nr) || !instance.has(op))
					return null;
				ObjectNode reply = instance.get(op).deepCopy();
				for (JsonNode process : reply.path("process")) {
					ObjectNode p = (ObjectNode) process;
					p.put(op.equals("GetProcessList") ? "dispstatus" : "state", "SAPControl-GRAY");
					p.put(op.equals("GetProcessList") ? "textstatus" : "statetext", "Stopped");
					p.put("pid", 0);
				}
				return reply;
			default:
				return null;
		}
	}

	/** ListInstances from the instances, ListDatabases from the databases' status and properties. */
	private JsonNode hostReply(String op) {
		ObjectMapper mapper = new ObjectMapper();
		if (op.equals("ListInstances")) {
			ObjectNode reply = mapper.createObjectNode();
			ArrayNode list = reply.putArray("aInstances");
			for (JsonNode instance : data.path("instances"))
				list.addObject().put("mSid", instance.path("sid").asText()).put("mSystemNumber", instance.path("nr").asText())
						.put("mHostname", instance.path("hostname").asText()).put("mSapVersionInfo", instance.path("version").asText());
			return reply;
		}
		if (op.equals("ListDatabases")) {
			ObjectNode reply = mapper.createObjectNode();
			ArrayNode list = reply.putArray("result");
			JsonNode status = data.path("hostcontrol").path("GetDatabaseStatus");
			for (Iterator<Map.Entry<String, JsonNode>> i = data.path("hostcontrol").path("GetDatabaseProperties").fields(); i.hasNext();) {
				Map.Entry<String, JsonNode> db = i.next();
				ObjectNode item = list.addObject();
				item.set("mStatus", status.path(db.getKey()).path("status"));
				item.set("mDatabase", db.getValue().path("result"));
				item.set("mComponents", status.path(db.getKey()).path("result"));
			}
			return reply;
		}
		return null;
	}

	/** maxentries below 0 reads that many entries back from the end of the log, above 0 from its start. */
	private static JsonNode lastEntries(ObjectNode log, int max) {
		ArrayNode fields = (ArrayNode) log.withArray("fields");
		int size = fields.size();
		int from = max < 0 ? Math.max(0, size + max) : 0;
		int to = max > 0 ? Math.min(size, max) : size;
		ArrayNode kept = log.arrayNode();
		for (int i = from; i < to; i++)
			kept.add(fields.get(i));
		log.set("fields", kept);
		log.put("startcookie", "" + from);
		log.put("endcookie", "" + to);
		return log;
	}

	/** Objects become child elements, arrays lists of <item>. */
	private static String xml(JsonNode node) {
		if (node.isArray()) {
			StringBuilder b = new StringBuilder();
			for (JsonNode item : node)
				b.append("<item>").append(xml(item)).append("</item>");
			return b.toString();
		}
		if (!node.isObject())
			return escape(node.asText());
		StringBuilder b = new StringBuilder();
		for (Iterator<Map.Entry<String, JsonNode>> i = node.fields(); i.hasNext();) {
			Map.Entry<String, JsonNode> field = i.next();
			b.append('<').append(field.getKey()).append('>').append(xml(field.getValue())).append("</").append(field.getKey()).append('>');
		}
		return b.toString();
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e && (localName == null || localName.equals(e.getLocalName())))
				return e;
		return null;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
