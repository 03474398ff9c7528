/*
 * Boots one Manager for the whole test JVM and gives tests HTTP clients that talk to it. start
 * sets system properties for ports and outside addresses, then constructs and initialises the
 * Manager and caches it, so later calls reuse the same server. client and login call start first,
 * so no test has to start the server itself. Each Client keeps its own cookie store, so its
 * session lasts across calls. It builds GET query strings or POST form bodies from alternating
 * name and value arguments and returns replies as text or as parsed JSON.
 */
package com.beldelia.server;

import com.beldelia.stubs.StandInTls;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Starts the server once per test JVM, as Manager.main does, in the surefire working folder
 * (target/test-run), on free ports, with every outside address pointed at a closed local port.
 */
public final class TestServer {

	private static Manager manager;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private TestServer() {
	}

	public static synchronized Manager start() {
		if (manager != null)
			return manager;
		// A free port that nothing is bound to is the base of every outside address, so calls to
		// those addresses are refused locally instead of leaving the machine.
		String closed = "http://127.0.0.1:" + freePort();
		System.setProperty("beldelia.httpPort", "" + freePort());
		System.setProperty("beldelia.probePort", "" + freePort());
		// Each outside address keeps any value already set, on the command line or by a test
		// before the first start, as AIJobsTest does for the AI address. Only unset addresses fall
		// back to the closed port.
		System.setProperty("beldelia.apiURL", System.getProperty("beldelia.apiURL", closed + "/api.php"));
		System.setProperty("beldelia.remoteApi", System.getProperty("beldelia.remoteApi", closed + "/"));
		System.setProperty("beldelia.updateURL", System.getProperty("beldelia.updateURL", closed));
		System.setProperty("beldelia.updateHost", System.getProperty("beldelia.updateHost", "127.0.0.1:1"));
		System.setProperty("beldelia.remoteHost", System.getProperty("beldelia.remoteHost", "127.0.0.1"));
		System.setProperty("beldelia.openai.url", System.getProperty("beldelia.openai.url", closed + "/v1"));
		System.setProperty("beldelia.sapdata", System.getProperty("beldelia.sapdata", "../../stubs/sap-sample"));
		try {
			// the TLS stand-ins' certificate (relay, update server, vCenter), trusted the standard way
			System.setProperty("javax.net.ssl.trustStore", StandInTls.trustStore("standin"));
			System.setProperty("javax.net.ssl.trustStorePassword", StandInTls.PASSWORD);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Everything above runs before the Manager is built and initialised, so it starts with
		// these properties.
		manager = new Manager(new String[0]);
		manager.init();
		return manager;
	}

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed and only the number is
	 * returned, so another process could take the port before it is used.
	 */
	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A browser-like client with its own session cookie. */
	public static Client client() {
		start();
		return new Client();
	}

	/** A user logged in with the given name and password. */
	public static Client login(String user, String pass) {
		Client client = client();
		JsonNode reply = client.json("login", "op", "login", "user", user, "pass", pass);
		if (reply.has("error"))
			throw new IllegalStateException("login " + user + ": " + reply);
		return client;
	}

	public static final class Client {
		/**
		 * A cookie manager per client keeps the session cookie the server sets at login, so each
		 * Client acts as a separate user session.
		 */
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		/** GET /api/{api}?k1=v1&k2=v2... and the reply text. */
		public String get(String api, String... params) {
			return send(HttpRequest.newBuilder(uri("/api/" + api, params)).GET().build());
		}

		/** POST of the parameters as a form to /api/{api}. */
		public String post(String api, String... params) {
			// Unlike get, the parameters go in the form-encoded body and the URL has no query.
			return send(HttpRequest.newBuilder(uri("/api/" + api)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(query(params))).build());
		}

		public JsonNode json(String api, String... params) {
			return parse(get(api, params));
		}

		public JsonNode postJson(String api, String... params) {
			return parse(post(api, params));
		}

		public String page(String path) {
			return send(HttpRequest.newBuilder(uri(path)).GET().build());
		}

		private static JsonNode parse(String text) {
			try {
				return MAPPER.readTree(text);
			} catch (IOException e) {
				// An AssertionError, so a reply that is not JSON fails the test with the reply
				// text in the message.
				throw new AssertionError("not JSON: " + text, e);
			}
		}

		private String send(HttpRequest request) {
			try {
				return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}

		private static URI uri(String path, String... params) {
			String q = query(params);
			// Reads the port from the started Manager, so this needs start to have run, which
			// client ensures.
			return URI.create("http://127.0.0.1:" + manager.httpServerPort + path + (q.isEmpty() ? "" : "?" + q));
		}

		private static String query(String... params) {
			StringBuilder q = new StringBuilder();
			// Arguments are name and value pairs, and a trailing name without a value is skipped:
			// ("op","add","x") gives op=add. Both halves are URL-encoded, so spaces and symbols
			// arrive intact.
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (q.length() > 0)
					q.append('&');
				q.append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
			}
			return q.toString();
		}
	}
}
