/*
 * Runs the update download against UpdateServerStandIn and against a local HttpServer.
 * downloadprobe copies probe and updater files into www/files/downloads, and the server then lists
 * and serves them to probes through updater.php manifests. The first test also checks that info
 * reports the latest versions and that update needs update.bat. The second test serves a
 * hand-written manifest to check which entries are refused. Both tests change the static
 * Data.updateURL and write into the same download folder.
 */
package com.beldelia.server.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.beldelia.server.Data;
import com.beldelia.server.TestServer;
import com.beldelia.stubs.UpdateServerStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Versions, probe and updater files from the update server, served on to probes, and the server update. */
class UpdatesTest {

	private static final Path DOWNLOADS = Path.of("www/files/downloads");

	/**
	 * Creates the parent folders, writes the bytes and returns them, so the test can compare the
	 * downloaded copy later.
	 */
	private static byte[] file(Path folder, String path, byte[] data) throws Exception {
		Files.createDirectories(folder.resolve(path).getParent());
		Files.write(folder.resolve(path), data);
		return data;
	}

	@Test
	void updates() throws Exception {
		TestServer.Client admin = TestServer.login("admin", "admin");
		// A fresh folder name per run, so files from an earlier run are never served.
		Path folder = Path.of("updates-" + System.nanoTime());
		file(folder, "server/latest/version.txt", "9.9.9".getBytes());
		file(folder, "probe/latest/version.txt", "9.9.8\n".getBytes());
		byte[] core = file(folder, "probe/latest/lib/core.jar", new byte[2500]);
		byte[] updater = file(folder, "updater/latest/Updater.jar", new byte[1200]);
		String url = UpdateServerStandIn.start(0, folder, "standin");
		Data.updateURL = url;
		Data.updateHost = url.substring("https://".length());

		assertEquals("{\"success\":true}", admin.get("application", "op", "downloadprobe"));
		assertArrayEquals(core, Files.readAllBytes(DOWNLOADS.resolve("probe/latest/lib/core.jar")));
		assertArrayEquals(updater, Files.readAllBytes(DOWNLOADS.resolve("updater/latest/Updater.jar")));
		// Manifest entries are type|path|size joined by ';'. version.txt is 6 bytes because 9.9.8
		// is followed by a newline, which info later drops.
		assertEquals("file|lib/core.jar|2500;file|version.txt|6", admin.page("/files/downloads/updater.php?app=BeldeLiaProbe"));
		assertEquals("file|Updater.jar|1200", admin.page("/updater.php?app=Updater"));
		assertEquals(2500, admin.page("/files/downloads/updater.php?app=BeldeLiaProbe&file=lib/core.jar").length());

		JsonNode info = admin.json("application", "op", "info");
		assertEquals("9.9.9/9.9.8", info.path("latestserverversion").asText() + "/" + info.path("latestprobeversion").asText());
		// With no update.bat in the working directory, the update is refused and the reply names
		// the absolute path it looked for.
		assertEquals("Updater not found: " + Path.of("update.bat").toAbsolutePath(), admin.json("application", "op", "update").path("error").asText());
		Files.writeString(Path.of("update.bat"), "@echo off\r\n");
		try {
			// the updater is a Windows command; elsewhere the launch fails and the reply says so
			assertEquals("Cannot run [cmd, /c, start, update.bat]", admin.json("application", "op", "update").path("error").asText().split(":")[0]);
		} finally {
			Files.delete(Path.of("update.bat"));
		}
	}

	/** Only listed files of exactly the listed size inside the download folder are kept. */
	@Test
	void manifestRules() throws Exception {
		TestServer.Client admin = TestServer.login("admin", "admin");
		Map<String, String> served = Map.of("/files/downloads/updater.php", "", "/files/downloads/updater/latest/Updater.jar", "too long",
				"/files/downloads/probe/latest/ok.txt", "abc", "/files/downloads/probe/latest/short.txt", "abc",
				"/files/downloads/probe/evil.txt", "abc");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// getQuery is null when there is no query; String.valueOf turns that into the text
			// null, so equals is never called on null.
			String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery());
			// The probe manifest holds one good entry and five bad ones. short.txt claims 9 bytes
			// but only 3 are served, ../evil.txt leaves the folder, bad.txt has no numeric size,
			// one entry has no name and one is a folder. The updater entry claims 5 bytes, but the
			// served text is 8.
			byte[] body = (path.endsWith("updater.php") ? query.equals("app=Updater") ? "file|Updater.jar|5"
					: "file|ok.txt|3;file|short.txt|9;file|../evil.txt|3;file|bad.txt|x;file||3;folder|x|1" : served.getOrDefault(path, "")).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Data.updateURL = "http://127.0.0.1:" + server.getAddress().getPort();
			admin.get("application", "op", "downloadprobe");
			assertEquals("abc", Files.readString(DOWNLOADS.resolve("probe/latest/ok.txt")));
			assertFalse(Files.exists(DOWNLOADS.resolve("probe/latest/short.txt")));
			assertFalse(Files.exists(DOWNLOADS.resolve("probe/evil.txt")));
			assertFalse(Files.exists(DOWNLOADS.resolve("updater/latest/Updater.jar")));
			// The manifest served on to probes lists only the file that was kept.
			assertEquals("file|ok.txt|3", admin.page("/updater.php?app=BeldeLiaProbe"));
		} finally {
			server.stop(0);
		}
	}
}
