/*
 * Starts, once per JVM, what the alert tests reach outside the server: TestServer, a GreenMail
 * SMTP server on a free local port with no authentication, and VendorApi. VendorApi writes each
 * request it takes as a JSON line to SENT and answers from THRESHOLDS. Tests then read what
 * arrived through mailsTo and sent, and use await to poll until it shows up.
 */
package com.beldelia.server;

import com.beldelia.stubs.VendorApi;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The mail server (GreenMail) and the vendor API stand-in for the alert tests, started once per
 * test JVM beside TestServer; Data.apiURL is pointed at the stand-in.
 */
public final class Outside {

	public static GreenMail mail;
	/** What the stand-in took (one JSON line each) and the threshold rows it answers. */
	public static final Path SENT = Path.of("vendor-sent.jsonl"), THRESHOLDS = Path.of("vendor-thresholds.json");
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Outside() {
	}

	/**
	 * synchronized plus the null check on mail lets several test classes call this. Later calls
	 * only run TestServer.start(), so the ports and files are set up once.
	 */
	public static synchronized void start() throws IOException {
		TestServer.start();
		if (mail != null)
			return;
		mail = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		// SENT is cleared before VendorApi starts, so sent() sees only requests from this run.
		Files.deleteIfExists(SENT);
		// Port 0 lets the system pick a free port, which is read back from the returned server's
		// address.
		Data.apiURL = "http://127.0.0.1:" + VendorApi.start(0, SENT, THRESHOLDS).getAddress().getPort() + "/api.php";
	}

	public static String smtpPort() {
		// Needs start() first, since mail is null until then.
		return "" + mail.getSmtp().getPort();
	}

	/** Texts of the mails the SMTP server received for this address. */
	public static List<String> mailsTo(String address) {
		List<String> bodies = new ArrayList<>();
		try {
			// A body is added once for each matching recipient, so a mail naming the address twice
			// counts twice.
			for (MimeMessage m : mail.getReceivedMessages())
				for (Address a : m.getAllRecipients())
					if (a.toString().equals(address))
						bodies.add(GreenMailUtil.getBody(m));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return bodies;
	}

	/** Requests of one op that the stand-in took whose field equals the value. */
	public static List<JsonNode> sent(String op, String field, String value) {
		List<JsonNode> list = new ArrayList<>();
		try {
			// A missing file means nothing was sent yet and gives an empty list.
			if (Files.exists(SENT))
				for (String line : Files.readAllLines(SENT)) {
					JsonNode n = MAPPER.readTree(line);
					// path() gives a missing node whose text is "", so a line without the field
					// matches only an empty value.
					if (n.path("op").asText().equals(op) && n.path(field).asText().equals(value))
						list.add(n);
				}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	/** Waits up to the given seconds for the condition; false if it never held. */
	public static boolean await(int seconds, BooleanSupplier condition) {
		// The condition is checked every 300 ms, and an interrupt ends the wait with false.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last check after the deadline, so a condition that came true during the final sleep
		// still counts.
		return condition.getAsBoolean();
	}
}
