/*
 * Stand-in for the vendor's service endpoint that the server reaches through Data.apiURL
 * (-Dbeldelia.apiURL): it sends SMS (op=sms, op=smsdummy in debug mode), places voice calls
 * (op=ivr), sends the mails of the built-in default sender (op=sendmail), serves the alert threshold
 * defaults (op=alert-threshold-defaults) and activates licences (op=licenseactivate, always
 * refused here). A plain HTTP server on loopback; nothing is sent on: every sms, call and mail it
 * takes is appended as one JSON line to the sent file, where a run reads it.
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" com.beldelia.stubs.VendorApi PORT SENTFILE [THRESHOLDS.json]
 *
 * THRESHOLDS.json is a JSON array of rows {code,info,warning,critical,fatal,sendmail,sendsms,sendcall};
 * without it the stand-in answers its own sample rows.
 */
package com.beldelia.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class VendorApi
{
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String SAMPLE = "[{\"code\":14,\"info\":0,\"warning\":60000,\"critical\":180000,\"fatal\":300000,\"sendmail\":true,\"sendsms\":true,\"sendcall\":false},"
			+ "{\"code\":19,\"info\":0,\"warning\":120000,\"critical\":300000,\"fatal\":600000,\"sendmail\":true,\"sendsms\":false,\"sendcall\":false},"
			+ "{\"code\":33,\"info\":0,\"warning\":0,\"critical\":60000,\"fatal\":120000,\"sendmail\":true,\"sendsms\":true,\"sendcall\":true}]";

	private final Path sent;
	private final Path thresholds;
	private final AtomicLong ids = new AtomicLong();

	private VendorApi(Path sent, Path thresholds)
	{
		this.sent = sent;
		this.thresholds = thresholds;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? Path.of(args[2]) : null);
		System.out.println("Vendor API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api.php, sent items in " + args[1]);
	}

	/** Serves on 127.0.0.1:port (0 for a free one); thresholds may be null for the sample rows. */
	public static HttpServer start(int port, Path sent, Path thresholds) throws IOException
	{
		VendorApi api = new VendorApi(sent, thresholds);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", api::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> p = new LinkedHashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		ObjectNode reply;
		try
		{
			reply = answer(p);
		}
		catch (Exception e)
		{
			reply = error("Stand-in failure: " + e.getMessage());
		}
		byte[] body = JSON.writeValueAsBytes(reply);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private ObjectNode answer(Map<String, String> p) throws IOException
	{
		String op = p.getOrDefault("op", "");
		switch (op)
		{
			case "sms":
			case "smsdummy":
				if (numbers(p) == null) return error("No valid phone number");
				if (op.equals("sms") && p.getOrDefault("message", "").isBlank()) return error("Empty message");
				return keep(op, p).put("clientID", "client-" + p.getOrDefault("rnd", ""));
			case "ivr":
				if (numbers(p) == null) return error("No valid phone number");
				return keep(op, p);
			case "sendmail":
				for (String to : p.getOrDefault("to", "").split(","))
					if (!to.trim().matches("[^@\\s]+@[^@\\s]+")) return error("Invalid recipient: " + to);
				return keep(op, p);
			case "alert-threshold-defaults":
				String rows = thresholds == null ? SAMPLE : Files.readString(thresholds);
				ObjectNode reply = JSON.createObjectNode().put("success", true);
				reply.set("rows", (ArrayNode) JSON.readTree(rows));
				return reply;
			case "licenseactivate":
				return error("Licence activation refused: no licence is issued for hardware key " + p.getOrDefault("hwkey", ""));
			default:
				return error("Unknown operation: " + op);
		}
	}

	/** The comma separated numbers, or null when one of them is no phone number. */
	private static String[] numbers(Map<String, String> p)
	{
		String[] numbers = p.getOrDefault("numbers", "").split(",");
		for (String n : numbers)
			if (!n.trim().matches("\\+?[0-9][0-9 ()-]{3,}")) return null;
		return numbers;
	}

	/** Appends the request to the sent file and answers success with its id. */
	private synchronized ObjectNode keep(String op, Map<String, String> p) throws IOException
	{
		long id = ids.incrementAndGet();
		ObjectNode line = JSON.createObjectNode().put("id", id).put("op", op).put("time", System.currentTimeMillis());
		p.forEach((k, v) -> {
			if (!k.equals("op")) line.put(k, v);
		});
		if (sent.getParent() != null) Files.createDirectories(sent.getParent());
		Files.writeString(sent, JSON.writeValueAsString(line) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return JSON.createObjectNode().put("success", true).put("id", "" + id);
	}

	private static ObjectNode error(String text)
	{
		return JSON.createObjectNode().put("success", false).put("error", text);
	}

	private static void parse(String text, Map<String, String> p)
	{
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
