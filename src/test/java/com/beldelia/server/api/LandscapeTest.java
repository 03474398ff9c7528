/*
 * Exercises the landscape API end to end, meaning groups, systems, hosts, dashboards,
 * environments, topology, inventory, availability, checklists, membership, display order and
 * maintenance. Every request goes through api(), which sends it as the admin client. Replies are
 * checked as JSON, sometimes alongside the Manager's in-memory state. Static setup builds one
 * group holding one system with one host for the tests that only read. Tests that change things
 * create their own objects with code(), system(0) or random loopback addresses, so that they do
 * not disturb each other or the shared fixture. poll() waits for work the server does in the
 * background.
 */
package com.beldelia.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.Manager;
import com.beldelia.server.TestServer;
import com.beldelia.server.host.Host;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** The landscape API names through the running server, and the rules they rest on. */
class LandscapeTest {

	/**
	 * Random octets and ids keep hosts, subnets and availability samples from colliding with those
	 * made earlier in the run or in earlier runs.
	 */
	private static final Random RND = new Random();
	private static final TestServer.Client ADMIN = TestServer.login("admin", "admin");
	private static final Manager MANAGER = TestServer.start();
	/** A group holding a system with one host, for the tests that only read. */
	private static final int GID = group(code("G")), SID = system(GID), HID = host(SID, null);

	/**
	 * The params alternate between keys and values, for example "op", "add", "code", "GX".
	 */
	private static JsonNode api(String name, String... params) {
		return ADMIN.json(name, params);
	}

	/** A code no other test or earlier run uses. */
	private static String code(String prefix) {
		// Takes nanoTime modulo 10^12 and writes it in upper-case base 36, which gives at most 8
		// characters because 36^8 is above 10^12. For example, a remainder of 1295 gives "ZZ", so
		// code("G") is "GZZ".
		return prefix + Long.toString(System.nanoTime() % 1000000000000L, 36).toUpperCase();
	}

	private static int group(String code) {
		// The new id is read from the reply; if the reply has no id, Jackson's asInt on the
		// missing node yields 0.
		return api("groups", "op", "add", "code", code, "name", "Group " + code).path("id").asInt();
	}

	private static int system(int gid) {
		return api("systems", "op", "addsystem", "sid", code("S"), "name", "System", "environment", "DEV", "gid", "" + gid).path("id").asInt();
	}

	/** A host named by its own loopback address, placed in the system. */
	private static int host(int sid, String name) {
		// The second and fourth octets are each drawn from 1 to 254 and the third from 0 to 255,
		// so the address is always a loopback one that the test machine can answer for.
		String ip = "127." + (1 + RND.nextInt(254)) + "." + RND.nextInt(256) + "." + (1 + RND.nextInt(254));
		name = name == null ? ip : name;
		assertTrue(api("hosts", "op", "add", "name", name, "ip", ip, "sid", "" + sid, "machine", "1", "environment", "DEV").path("success").asBoolean());
		// The add reply only reports success, so the id is found by looking the host up by its
		// address.
		return MANAGER.hosts.getByIp(ip).id;
	}

	/**
	 * Values are compared as text, so an int matches a field stored either as a number or as a
	 * string. Returning MissingNode instead of null lets callers chain path() calls and test
	 * isMissingNode().
	 */
	private static JsonNode find(JsonNode array, String key, Object value) {
		for (JsonNode node : array)
			if (node.path(key).asText().equals(String.valueOf(value)))
				return node;
		return MissingNode.getInstance();
	}

	/** The ids of the array that are among the given ones, in the array's order. */
	private static List<Integer> order(JsonNode array, List<Integer> ids) {
		// For example, an array with ids [9, c, 4, a] and the ids [a, c] gives [c, a]. Ids not in
		// the list are dropped, and ids missing from the array simply do not appear.
		List<Integer> result = new ArrayList<>();
		for (JsonNode node : array)
			if (ids.contains(node.path("id").asInt()))
				result.add(node.path("id").asInt());
		return result;
	}

	/**
	 * Makes at most 61 calls with 500 ms between them, which is about 30 s. Once that runs out it
	 * returns the last reply anyway, so the caller's assertion fails and shows what the server
	 * last sent.
	 */
	private static JsonNode poll(Supplier<JsonNode> call, Predicate<JsonNode> done) throws InterruptedException {
		JsonNode reply = call.get();
		for (int i = 0; i < 60 && !done.test(reply); i++) {
			Thread.sleep(500);
			reply = call.get();
		}
		return reply;
	}

	@Test
	void systems() {
		int gid = group(code("G"));
		int sid = system(gid), other = system(gid);
		int hid = host(sid, null);
		assertTrue(api("systems", "op", "updatedescription", "sid", "" + sid, "description", "Renamed").path("success").asBoolean());
		// The host is now in two systems. The next line checks that sid still lists it, and
		// hostCount of other must be 1.
		assertTrue(api("systems", "op", "addhosttosystem", "sid", "" + other, "hostid", "" + hid).path("success").asBoolean());
		assertEquals(hid, api("systems", "op", "getsystem", "sid", "" + sid).path("hosts").get(0).path("id").asInt());
		JsonNode tree = find(api("systems", "op", "systemtree").path("systems"), "id", sid);
		assertEquals("Renamed", tree.path("nm").asText());
		assertEquals(hid, tree.path("hosts").get(0).path("id").asInt());
		assertEquals(1, find(api("systems", "op", "listsystems").path("systems"), "id", other).path("hostCount").asInt());
		assertEquals("Renamed", api("systems", "op", "dashboard", "sid", "" + sid).path("name").asText());
		// Leaving out the sid parameter must be refused with this message.
		assertEquals("SID is required", api("systems", "op", "addsystem", "name", "x", "environment", "DEV").path("error").asText());
		// An id that does not exist comes back as an error, not as an empty system.
		assertEquals("Incorrect parameter", api("systems", "op", "getsystem", "sid", "999999").path("error").asText());
	}

	@Test
	void groups() {
		String code = code("G");
		int gid = group(code);
		// The system starts out in no group (gid 0) and is then moved into the new group by
		// addsystem, whose reply lists the group's systems.
		int sid = system(0);
		assertTrue(api("groups", "op", "update", "gid", "" + gid, "code", code, "name", "Renamed").path("success").asBoolean());
		assertEquals(sid, api("groups", "op", "addsystem", "gid", "" + gid, "sid", "" + sid).path("systems").get(0).path("id").asInt());
		assertEquals("Renamed", find(api("groups", "op", "list").path("groups"), "id", gid).path("nm").asText());
		assertEquals(sid, find(api("groups", "op", "listall").path("groups"), "id", gid).path("systems").get(0).path("id").asInt());
		assertEquals(sid, api("groups", "op", "get", "gid", "" + gid).path("systems").get(0).path("id").asInt());
		assertFalse(find(api("groups", "op", "systems").path("systems"), "id", sid).isMissingNode());
		// An add with no code is refused with this message.
		assertEquals("Incorrect Name", api("groups", "op", "add", "name", "x").path("error").asText());
		assertEquals("No such group", api("groups", "op", "addsystem", "gid", "999999", "sid", "" + sid).path("error").asText());
	}

	@Test
	void dashboard() {
		int gid = GID, sid = SID, hid = HID;
		JsonNode list = api("dashboard", "op", "list");
		assertEquals(hid, find(list.path("systems"), "id", sid).path("hostids").get(0).asInt());
		// Host entries carry a ping field unless basic=true is sent, which the next line checks.
		assertTrue(find(list.path("hosts"), "id", hid).has("ping"));
		assertFalse(find(api("dashboard", "op", "list", "basic", "true").path("hosts"), "id", hid).has("ping"));
		// cc counts the group's systems: the fixture group holds exactly one.
		assertEquals(1, find(api("dashboard", "op", "groups").path("groups"), "id", gid).path("cc").asInt());
		assertEquals(sid, api("dashboard", "op", "systems", "gid", "" + gid).path("systems").get(0).path("id").asInt());
		assertEquals(hid, api("dashboard", "op", "hosts", "sid", "" + sid).path("hosts").get(0).path("id").asInt());
		assertEquals(hid, api("dashboard", "op", "hostchildren", "sid", "" + sid, "hid", "" + hid).path("hid").asInt());
		assertFalse(find(api("dashboard", "op", "reachablehosts").path("hosts"), "id", hid).isMissingNode());
		assertEquals("Incorrect parameter", api("dashboard", "op", "hosts", "sid", "999999").path("error").asText());
	}

	@Test
	void overview() {
		// The fixture host guarantees at least one host in the totals.
		assertTrue(api("overview", "op", "list").path("totals").path("hosts").asInt() >= 1);
		// Searching by the fixture system's own code must match that system and nothing else.
		JsonNode details = api("overview", "op", "details", "kind", "systems", "search", MANAGER.systems.get(SID).getCode());
		assertEquals(1, details.path("total").asInt());
		assertEquals("DEV", details.path("rows").get(0).path("environment").asText());
		assertEquals("Incorrect parameter", api("overview", "op", "details", "page", "x").path("error").asText());
	}

	@Test
	void environments() {
		int sid = system(0);
		int hid = host(sid, null);
		assertTrue(api("environments", "op", "list").path("canEdit").asBoolean());
		// A GET request to update is refused; only postJson changes the environment.
		assertEquals("Use POST to update an environment.", api("environments", "op", "update", "kind", "hosts", "id", "" + hid, "environment", "QAS").path("error").asText());
		assertEquals("QAS", ADMIN.postJson("environments", "op", "update", "kind", "hosts", "id", "" + hid, "environment", "QAS").path("environment").asText());
		JsonNode related = api("environments", "op", "related", "id", "" + sid);
		assertEquals("QAS", related.path("related").get(0).path("item").path("environment").asText());
		// The revision from the related listing is sent back with the change, and the system
		// together with its host are expected to be updated to PRD.
		JsonNode applied = ADMIN.postJson("environments", "op", "apply-related", "id", "" + sid, "environment", "PRD", "revision", related.path("revision").asText());
		assertEquals(2, applied.path("updated").size());
		assertEquals("PRD", MANAGER.hosts.get(hid).environment);
		assertEquals("Item is unavailable or access is denied.", api("environments", "op", "related", "id", "999999").path("error").asText());
	}

	@Test
	void topology() {
		assertEquals(HID, find(api("topology", "op", "map").path("systems"), "id", SID).path("hostIds").get(0).asInt());
		// the layout gets a unit for each host when it is updated
		MANAGER.topology.update();
		assertTrue(MANAGER.topology.units.containsKey("host_" + HID));
		assertEquals("Incorrect operation", api("topology", "op", "drag").path("error").asText());
	}

	@Test
	void inventoryScansLoopbackSubnets() throws Exception {
		// A random three-octet prefix under 127, which the scan will cover from .1 to .254.
		String subnet = "127." + (1 + RND.nextInt(254)) + "." + RND.nextInt(256);
		assertTrue(api("inventory", "op", "addsubnet", "ip", subnet).path("success").asBoolean());
		assertEquals("This subnet already exists", api("inventory", "op", "addsubnet", "ip", subnet).path("error").asText());
		// A prefix with only two octets is rejected.
		assertTrue(api("inventory", "op", "addsubnet", "ip", "127.0").path("error").asText().startsWith("Incorrect subnet"));
		// Every subnet listed, including those left by earlier runs, must be a loopback one, so
		// the scan never reaches a real network.
		for (JsonNode net : api("inventory", "op", "subnetlist").path("subnets"))
			assertTrue(net.path("ip").asText().startsWith("127."), net.toString());
		assertTrue(api("inventory", "op", "refresh").path("success").asBoolean());
		// The scan runs in the background. An address ending in .254 showing up means it reached
		// the end of the subnet.
		JsonNode list = poll(() -> api("inventory", "op", "list"), j -> j.toString().contains("\"" + subnet + ".254\""));
		// If .1 is missing, the failure message shows the last address scanned.
		assertTrue(list.toString().contains("\"" + subnet + ".1\""), list.path("lastscannedip").asText());
		assertTrue(api("inventory", "op", "removesubnet", "ip", subnet).path("success").asBoolean());
		assertTrue(find(api("inventory", "op", "subnetlist").path("subnets"), "ip", subnet).isMissingNode());
	}

	@Test
	void availabilityPeriods() throws Exception {
		// A random id, so the samples land in a series that no earlier run has written.
		int port = 900000 + RND.nextInt(100000);
		// t is one hour ago, cut down to a whole second; s is the same moment in seconds.
		long t = (System.currentTimeMillis() - 3600000) / 1000 * 1000, s = t / 1000;
		MANAGER.availability.add(t, (byte) 7, port, true, 0);
		MANAGER.availability.add(t + 1000, (byte) 7, port, true, 0);
		MANAGER.availability.add(t + 2000, (byte) 7, port, false, 0);
		// a sample of the same state stretches the period to 5 s past it; a change starts a new
		// period where the last one ended (newest first: status, start, end)
		JsonNode changes = poll(() -> api("availability", "op", "changes", "type", "7", "id", "" + port), j -> j.path("values").size() == 6);
		// Tracing the comment above: the sample at s opens an up period from s to s+5. The sample
		// at s+1 stretches it to end at s+6. The down sample at s+2 opens a new period at s+6 that
		// ends at s+11. Listed newest first, that gives [0, s+6, s+11, 1, s, s+6].
		assertEquals("[0," + (s + 6) + "," + (s + 11) + ",1," + s + "," + (s + 6) + "]", changes.path("values").toString());
		assertEquals(9, api("availability", "op", "graph", "type", "7", "id", "" + port).path("values").size());
		assertEquals("Incorrect parameter", api("availability", "op", "graph", "type", "2", "id", "999999").path("error").asText());
	}

	@Test
	void systemChecklistShowsTheReachabilityCheck() throws Exception {
		// The down host has a name that cannot resolve, so its reachability check must fail.
		int other = system(0), up = HID, down = host(other, "no-such-host.invalid");
		ExecutorService es = Executors.newFixedThreadPool(2);
		// get() waits for each check to finish (2000 ms timeout) before the ping fields are read.
		for (int id : new int[] { up, down })
			MANAGER.hosts.reachable(es, MANAGER.hosts.get(id), 2000).get();
		es.shutdown();
		Host host = MANAGER.hosts.get(up);
		assertTrue(host.ping >= 0 && host.lastActivity > 0);
		// A ping of -1 marks a host that could not be reached.
		assertEquals(-1, MANAGER.hosts.get(down).ping);
		JsonNode checks = api("systemchecklist", "sid", "" + SID).path("checks");
		assertEquals("success", find(checks, "key", "host:" + up + ":host.reachability").path("state").asText());
		checks = api("systemchecklist", "sid", "" + other).path("checks");
		assertEquals("failed", find(checks, "key", "host:" + down + ":host.reachability").path("state").asText());
		assertEquals("System is unavailable or access is denied.", api("systemchecklist", "sid", "999999").path("error").asText());
	}

	@Test
	void systemDashboard() {
		JsonNode sections = api("systemdashboard", "sid", "" + SID).path("sections");
		assertEquals(HID, sections.path("hostLive").path("data").path("hosts").get(0).path("id").asInt());
		// without SAP or a probe the sections say what is missing
		assertEquals("No accessible ABAP instance is available", sections.path("workload").path("error").asText());
		assertEquals("No instances are assigned to this system", sections.path("instanceProcesses").path("error").asText());
		assertEquals("Incorrect operation", api("systemdashboard", "sid", "" + SID, "op", "x").path("error").asText());
	}

	@Test
	void membershipOfGroupsSystemsAndHosts() {
		int a = group(code("G")), b = group(code("G"));
		int sid = system(a);
		int hid = host(sid, null);
		// a system is in one group at a time
		api("groups", "op", "addsystem", "gid", "" + b, "sid", "" + sid);
		// Adding the system to b removed it from a.
		assertEquals(0, api("groups", "op", "get", "gid", "" + a).path("systems").size());
		assertEquals(b, find(api("systems", "op", "systemtree").path("systems"), "id", sid).path("gid").asInt());
		api("groups", "op", "removesystem", "gid", "" + b, "sid", "" + sid);
		// an ungrouped system stands beside the groups
		assertEquals(0, find(api("dashboard", "op", "groups").path("groups"), "cd", MANAGER.systems.get(sid).getCode()).path("t").asInt(-1));
		api("groups", "op", "addsystem", "gid", "" + b, "sid", "" + sid);
		// Removing the group leaves its system ungrouped with gid 0, not deleted.
		api("groups", "op", "remove", "gid", "" + b);
		assertEquals(0, find(api("systems", "op", "systemtree").path("systems"), "id", sid).path("gid").asInt());
		// a host is in each system it is added to, once
		int other = system(0);
		assertTrue(api("systems", "op", "addhosttosystem", "sid", "" + other, "hostid", "" + hid).path("success").asBoolean());
		// A second add of the same host to the same system is refused.
		assertEquals("Already defined.", api("systems", "op", "addhosttosystem", "sid", "" + other, "hostid", "" + hid).path("error").asText());
		assertEquals(2, api("systems", "op", "getSystemsForHost", "hostid", "" + hid).path("systems").size());
		api("systems", "op", "removehostfromsystem", "sid", "" + other, "hostid", "" + hid);
		assertEquals(1, api("systems", "op", "getSystemsForHost", "hostid", "" + hid).path("systems").size());
		// a host left in no system shows under the pseudo system "Hosts"
		api("systems", "op", "remove", "sid", "" + sid);
		assertEquals(0, api("systems", "op", "getSystemsForHost", "hostid", "" + hid).path("systems").size());
		// Hosts that belong to no system appear under id -1.
		JsonNode loose = find(api("systems", "op", "systemtree").path("systems"), "id", -1);
		assertFalse(find(loose.path("hosts"), "id", hid).isMissingNode());
	}

	@Test
	void displayOrder() {
		int a = system(0), b = system(0), c = system(0);
		// The order is sent as ids joined by "-".
		api("systems", "op", "systemdisplayorder", "list", c + "-" + a + "-" + b);
		int d = system(0);
		// the database and the loaded systems agree; a new system comes after the ordered ones
		List<Integer> systems = List.of(c, a, b, d);
		assertEquals(systems, order(api("systems", "op", "listsystems").path("systems"), systems));
		assertEquals(systems, order(api("systems", "op", "systemtree").path("systems"), systems));
		// systems left out of a new list keep their place
		api("systems", "op", "systemdisplayorder", "list", a + "-" + c);
		// Before this, the order was c, a, b, d. The list a-c reorders only those two, and b and d
		// keep the places after them, which gives a, c, b, d.
		assertEquals(List.of(a, c, b, d), order(api("systems", "op", "listsystems").path("systems"), systems));
		// A list with a non-numeric id is rejected as a whole.
		assertEquals("Incorrect parameters", api("systems", "op", "systemdisplayorder", "list", "x-0").path("error").asText());
		int g1 = group(code("G")), g2 = group(code("G"));
		// Groups follow the same rule: a group added after the ordering (g3) comes last.
		api("groups", "op", "setdisplayorder", "list", g2 + "-" + g1);
		int g3 = group(code("G"));
		assertEquals(List.of(g2, g1, g3), order(api("systems", "op", "systemtree").path("groups"), List.of(g1, g2, g3)));
	}

	@Test
	void maintenanceWindow() {
		int sid = system(0);
		long before = System.currentTimeMillis();
		// Only 0 and 1 are accepted as values; 2 is rejected below.
		assertTrue(api("systems", "op", "maintenancemode", "sid", "" + sid, "value", "1").path("success").asBoolean());
		// the window is stamped with the time it was switched on
		assertTrue(find(api("systems", "op", "maintenancelist").path("systems"), "id", sid).path("mtm").asLong() >= before);
		assertEquals(1, find(api("systems", "op", "systemtree").path("systems"), "id", sid).path("mm").asInt());
		api("systems", "op", "maintenancemode", "sid", "" + sid, "value", "0");
		// Switching the mode off resets the stamp to 0.
		assertEquals(0, find(api("systems", "op", "maintenancelist").path("systems"), "id", sid).path("mtm").asLong());
		assertEquals("Incorrect parameter", api("systems", "op", "maintenancemode", "sid", "" + sid, "value", "2").path("error").asText());
	}

	@Test
	void groupTickFollowsMemberHealth() {
		int full = GID, empty = group(code("G"));
		// Health is worked out for the systems first, and the group tick then reads it. The
		// fixture group with a host counts as ok, and a group with no systems does not.
		MANAGER.systems.healthy();
		MANAGER.groups.tick();
		JsonNode groups = api("dashboard", "op", "groups").path("groups");
		assertTrue(find(groups, "id", full).path("ok").asBoolean());
		assertFalse(find(groups, "id", empty).path("ok").asBoolean());
	}
}
