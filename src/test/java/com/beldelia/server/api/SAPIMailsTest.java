/*
 * Tests the SMTP server settings and outgoing mail against a local mail server and a vendor mail
 * service, both started by Outside. One test stores a server, tests it directly and from its
 * stored row, points it at an unused port to force a connection error, then removes it. The other
 * registers a dead server before a live one and shows that a send falls through to the next
 * server, and falls through to the vendor service once only the dead server is left. Each test
 * uses its own recipient built from System.nanoTime, and Outside.mailsTo and Outside.sent are
 * queried by that recipient.
 */
package com.beldelia.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.Outside;
import com.beldelia.server.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SMTP servers (smtpsettings) and mails, over GreenMail and the vendor stand-in. */
class SAPIMailsTest {

	private final TestServer.Client admin = TestServer.login("admin", "admin");

	/**
	 * Runs once before both tests, since both send mail to the servers Outside starts.
	 */
	@BeforeAll
	static void outside() throws Exception {
		Outside.start();
	}

	/**
	 * Add answers only with success, so the id is found by matching host and port in the list; if
	 * add fails, its reply is shown in the assertion message.
	 */
	private long addServer(String host, String port, String to) {
		JsonNode added = admin.json("smtpsettings", "op", "add", "host", host, "port", port, "from", "monitor@test.example", "to", to,
				"user", "u", "password", "p");
		assertTrue(added.path("success").asBoolean(), added.toString());
		for (JsonNode row : admin.json("smtpsettings", "op", "list").path("rows"))
			if (row.path("host").asText().equals(host) && row.path("port").asText().equals(port))
				return row.path("id").asLong();
		throw new AssertionError("server not listed");
	}

	@Test
	void smtpServersAreKeptAndTested() {
		String to = "smtp" + System.nanoTime() + "@test.example";
		// An invalid from address is refused, and the reply names the field that failed.
		assertEquals("from", admin.json("smtpsettings", "op", "add", "host", "127.0.0.1", "port", Outside.smtpPort(), "from", "no address",
				"to", to, "user", "u", "password", "p").path("field").asText());
		long id = addServer("127.0.0.1", Outside.smtpPort(), to);
		assertTrue(admin.json("smtpsettings", "op", "test", "host", "127.0.0.1", "port", Outside.smtpPort(), "from", "a@test.example",
				"to", to, "user", "u", "password", "p").path("success").asBoolean());
		assertTrue(admin.json("smtpsettings", "op", "testfromdb", "smtpid", "" + id).path("success").asBoolean());
		// Two mails have arrived: one from the direct test and one from testfromdb.
		assertEquals(2, Outside.mailsTo(to).size());
		// freePort gives a port nothing listens on, so the next testfromdb fails with a connection
		// error.
		assertTrue(admin.json("smtpsettings", "op", "update", "smtpid", "" + id, "host", "127.0.0.1", "port", "" + TestServer.freePort(),
				"from", "a@test.example", "to", to, "user", "u", "password", "p").path("success").asBoolean());
		assertTrue(admin.json("smtpsettings", "op", "testfromdb", "smtpid", "" + id).path("error").asText().contains("connect"));
		assertTrue(admin.json("smtpsettings", "op", "getalertreceiver").has("alertreceiver"));
		assertTrue(admin.json("smtpsettings", "op", "remove", "smtpid", "" + id).path("success").asBoolean());
		// Once the row is removed, testfromdb finds no stored server and answers with an error.
		assertTrue(admin.json("smtpsettings", "op", "testfromdb", "smtpid", "" + id).has("error"));
	}

	@Test
	void mailsGoThroughTheServersInOrderThenTheVendor() {
		String to = "mails" + System.nanoTime() + "@test.example";
		long dead = addServer("localhost", "" + TestServer.freePort(), to);
		long live = addServer("127.0.0.1", Outside.smtpPort(), to);
		assertEquals("To address is not valid", admin.json("mails", "op", "send", "to", "nobody", "subject", "x", "message", "x").path("error").asText());

		// The dead server is listed first, yet the send succeeds and exactly one mail reaches the
		// live server.
		assertTrue(admin.json("mails", "op", "send", "to", to, "subject", "first", "message", "body").path("success").asBoolean());
		assertEquals(1, Outside.mailsTo(to).size());
		admin.json("smtpsettings", "op", "remove", "smtpid", "" + live);
		// With only the dead server left, this send still succeeds through the vendor service,
		// which Outside records under sendmail.
		assertTrue(admin.json("mails", "op", "send", "to", to, "subject", "second", "message", "body").path("success").asBoolean());
		admin.json("smtpsettings", "op", "remove", "smtpid", "" + dead);
		assertEquals(1, Outside.sent("sendmail", "to", to).size());

		// The list comes newest first: index 0 is the second mail, delivered by the vendor host,
		// and index 1 is the first mail, delivered by the live local server.
		JsonNode mails = admin.json("mails", "op", "list", "to", to).path("mails");
		assertEquals("monitor.mailer.example", mails.get(0).path("smtp_host").asText());
		assertEquals("127.0.0.1", mails.get(1).path("smtp_host").asText());
		assertEquals(1, mails.get(1).path("status").asInt());
	}
}
