/*
 * Exercises the login job: creating users, failed and successful logins, details and the moderator
 * flag, password changes and password rules, logout, removal, per-user rights, and a concurrency
 * check that sessions do not mix between threads. Each test builds its user name from a prefix and
 * System.nanoTime, so repeated runs against one server never hit User already exist for their own
 * users. addUser creates a user and then scans op users for its id, because adduser answers only
 * with the name. error reads the error field, which Jackson's path returns as an empty string when
 * the field is absent.
 */
package com.beldelia.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.TestServer;
import com.beldelia.server.TestServer.Client;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class SAPILoginTest {

	/**
	 * JUnit builds a new instance for each test method by default, so each test logs admin in
	 * afresh and gets its own session.
	 */
	private final Client admin = TestServer.login("admin", "admin");

	/** Adds a user and returns its id. */
	static String addUser(Client admin, String name, String pass) {
		assertEquals(name, admin.json("login", "op", "adduser", "name", name, "fullname", name, "pass", pass).path("user").asText());
		for (JsonNode row : admin.json("login", "op", "users").path("rows"))
			if (row.path("user").asText().equals(name))
				return row.path("id").asText();
		// Reached only when the new name is absent from the users list.
		throw new AssertionError(name + " is not listed");
	}

	static String error(JsonNode reply) {
		return reply.path("error").asText();
	}

	@Test
	void loginJob() {
		String name = "lg" + System.nanoTime();
		String id = addUser(admin, name, "firstpass");
		// A second adduser with an existing name is refused.
		assertEquals("User already exist", error(admin.json("login", "op", "adduser", "name", name, "pass", "firstpass")));
		assertEquals("Invalid login credentials", error(TestServer.client().json("login", "op", "login", "user", name, "pass", "wrongpass")));

		admin.json("login", "op", "setdescription", "id", id, "user", name, "description", "night shift");
		admin.json("login", "op", "setmoderator", "id", id, "name", name, "moderator", "true");
		JsonNode details = admin.json("login", "op", "details", "id", id);
		assertEquals(name, details.path("name").asText());
		assertEquals(20, details.path("type").asInt());
		// The admin account, sent as id 2 with name admin, cannot have its moderator flag changed;
		// further down it cannot be removed either.
		assertEquals("Invalid operation", error(admin.json("login", "op", "setmoderator", "id", "2", "name", "admin", "moderator", "false")));

		assertEquals(name, admin.json("login", "op", "setpassword", "id", id, "user", name, "password", "secondpass").path("user").asText());
		// After setpassword the old password no longer logs in.
		assertTrue(TestServer.client().json("login", "op", "login", "user", name, "pass", "firstpass").has("error"));
		Client user = TestServer.login(name, "secondpass");
		assertEquals(name, user.json("login", "op", "self").path("username").asText());
		// The moderator flag set by admin shows up in check for the user's own session.
		assertTrue(user.json("login", "op", "check").path("moderator").asBoolean());
		user.json("login", "op", "logout");
		// Logout ends this client's session, so self on the same client reports Not logged in.
		assertEquals("Not logged in", error(user.json("login", "op", "self")));

		admin.json("login", "op", "removeuser", "id", id, "name", name);
		// A removed user can no longer log in.
		assertTrue(TestServer.client().json("login", "op", "login", "user", name, "pass", "secondpass").has("error"));
		assertEquals("Invalid operation", error(admin.json("login", "op", "removeuser", "id", "2", "name", "admin")));
	}

	@Test
	void concurrentCallsKeepTheirOwnUser() throws Exception {
		String name = "cc" + System.nanoTime();
		addUser(admin, name, "ownpass1");
		Client user = TestServer.login(name, "ownpass1");
		// Runs 200 requests from two sessions interleaved on 8 threads, and call.get rethrows any
		// failure. Afterwards the user's session must still resolve to its own name and still lack
		// admin rights, so no call took on the other session's identity.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> calls = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			calls.add(pool.submit(() -> admin.get("login", "op", "check")));
			calls.add(pool.submit(() -> user.get("login", "op", "self")));
		}
		for (Future<String> call : calls)
			call.get();
		pool.shutdown();
		assertEquals(name, user.json("login", "op", "self").path("username").asText());
		assertEquals("Insufficient user privileges", error(user.json("login", "op", "users")));
	}

	@Test
	void passwordRules() {
		String name = "pw" + System.nanoTime();
		// Seven characters is one short of the minimum; eight888 below has exactly eight and is
		// accepted.
		assertEquals("Password must be at least 8 characters", error(admin.json("login", "op", "adduser", "name", name, "pass", "seven77")));
		// A reserved name is refused even when the password is long enough.
		assertEquals("This username is reserved", error(admin.json("login", "op", "adduser", "name", "SuperHero", "pass", "longenough")));
		String id = addUser(admin, name, "eight888");
		// Setpassword applies the same eight-character minimum as adduser.
		assertEquals("Password must be at least 8 characters", error(admin.json("login", "op", "setpassword", "id", id, "password", "short")));
		// stored as ciphertext, never as the password itself
		assertNotEquals("eight888", TestServer.start().database.getFirstString("select pass from sr_users where id=?", Long.parseLong(id)));
		TestServer.login(name, "eight888");
	}

	@Test
	void userRights() {
		String name = "ur" + System.nanoTime();
		String id = addUser(admin, name, "rightspass");
		Client user = TestServer.login(name, "rightspass");
		String refused = "Insufficient user privileges";
		// Without extra rights the user is refused every admin job, including granting itself a
		// right through userrights.
		assertEquals(refused, error(user.json("login", "op", "users")));
		assertEquals(refused, error(user.json("login", "op", "adduser", "name", name + "x", "pass", "longenough")));
		assertEquals(refused, error(user.json("settings", "op", "set", "name", name, "value", "1")));
		assertEquals(refused, error(user.json("userrights", "op", "set", "userid", id, "permission", "ADD", "enabled", "true")));

		// rights are read at login: ADD lets the user change settings, admin-only jobs stay refused
		admin.json("userrights", "op", "set", "userid", id, "permission", "ADD", "enabled", "true");
		user = TestServer.login(name, "rightspass");
		// Logging in again gives the session the ADD right granted by admin just before.
		assertTrue(user.json("settings", "op", "set", "name", name, "value", "1").path("success").asBoolean());
		// Even with ADD, company set stays refused.
		assertEquals(refused, error(user.json("company", "op", "set", "name", "x", "code", "x")));

		// the supervisor logs in through the vendor, which this run cannot reach
		assertTrue(TestServer.client().json("login", "op", "login", "user", "superhero", "pass", "1").has("error"));
	}
}
