/*
 * Stand-in for the vendor's update server (HTTPS), which the server asks for the latest versions
 * (AppHost, SRUpdater), the updater and probe file lists and the files themselves (SRFileUpdater).
 * It serves a folder the run names, laid out as the downloads are:
 *
 *   FOLDER/server/latest/version.txt    latest server version
 *   FOLDER/probe/latest/...             probe files; version.txt there is the latest probe version
 *   FOLDER/updater/latest/...           updater files (Updater.jar)
 *
 *   GET /ops.php?op=versions                              {"server":"...","probe":"..."}
 *   GET /files/downloads/updater.php?app=Updater|BeldeLiaProbe   file|path|size;file|path|size...
 *   GET /files/downloads/{updater,probe}/latest/PATH      the file's bytes
 *
 * It listens on 127.0.0.1 with the stand-ins' self-signed certificate (StandInTls):
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" com.beldelia.stubs.UpdateServerStandIn PORT FOLDER KEYFILE
 *
 * and start the server with -Dbeldelia.updateURL=https://127.0.0.1:PORT -Dbeldelia.updateHost=127.0.0.1:PORT
 * -Djavax.net.ssl.trustStore=KEYFILE-trust.p12 -Djavax.net.ssl.trustStorePassword=standin
 */
package com.beldelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public final class UpdateServerStandIn {
	private static final String DOWNLOADS = "/files/downloads/";

	private final Path folder;

	private UpdateServerStandIn(Path folder) {
		this.folder = folder.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Update server stand-in on " + start(Integer.parseInt(args[0]), Path.of(args[1]), args[2]));
	}

	/** Starts on 127.0.0.1 (port 0 = a free one) and returns the base URL, https://127.0.0.1:PORT. */
	public static String start(int port, Path folder, String keyFile) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.server(keyFile)));
		server.createContext("/", new UpdateServerStandIn(folder)::handle);
		server.start();
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
			System.out.println("GET " + path + (query.isEmpty() ? "" : "?" + query));
			if (path.equals("/ops.php") && query.equals("op=versions")) {
				send(exchange, 200, ("{\"server\":\"" + version("server") + "\",\"probe\":\"" + version("probe") + "\"}").getBytes());
			} else if (path.equals(DOWNLOADS + "updater.php") && query.startsWith("app=")) {
				String app = query.substring(4);
				String dir = app.equals("Updater") ? "updater" : app.equals("BeldeLiaProbe") ? "probe" : null;
				if (dir == null) send(exchange, 404, new byte[0]);
				else send(exchange, 200, manifest(folder.resolve(dir + "/latest")).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith(DOWNLOADS)) {
				Path file = folder.resolve(path.substring(DOWNLOADS.length())).normalize();
				if (!file.startsWith(folder) || !Files.isRegularFile(file)) send(exchange, 404, new byte[0]);
				else send(exchange, 200, Files.readAllBytes(file));
			} else {
				send(exchange, 404, new byte[0]);
			}
		}
	}

	private String version(String dir) throws IOException {
		Path file = folder.resolve(dir + "/latest/version.txt");
		return Files.isRegularFile(file) ? Files.readString(file).trim() : "";
	}

	/** file|path|size of every file below the folder, paths with '/'. */
	private static String manifest(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return "";
		try (Stream<Path> walk = Files.walk(dir)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().toList();
			StringBuilder text = new StringBuilder();
			for (Path f : files)
				text.append(text.length() > 0 ? ";" : "").append("file|").append(dir.relativize(f).toString().replace('\\', '/')).append('|')
						.append(Files.size(f));
			return text.toString();
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) exchange.getResponseBody().write(body);
	}
}
