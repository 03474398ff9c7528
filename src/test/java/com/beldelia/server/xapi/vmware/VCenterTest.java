/*
 * Adds a host of machine type 4 under a new system and follows it through the vcenter operations
 * against VCenterStandIn loaded from demo.json. The host goes from no user, to a wrong password
 * that must raise alert 41, to the right password and the host, datastore and version figures read
 * with it. The test ends by reading the saved login back from the units table. The static admin
 * client is set at the start of the test and used by waitFor.
 */
package com.beldelia.server.xapi.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.TestServer;
import com.beldelia.stubs.VCenterStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import java.util.function.Predicate;

/** A host of machine type 4 read through vijava from the vCenter stand-in: login, alert 41, host and datastore figures. */
class VCenterTest {

	private static TestServer.Client admin;

	/**
	 * Polls the operation once a second, up to 40 more times, and returns the last reply even if
	 * the condition never held, so the caller's assertion reports the failure.
	 */
	private static JsonNode waitFor(int id, String op, Predicate<JsonNode> done) throws InterruptedException {
		JsonNode reply = admin.json("vcenter", "op", op, "id", "" + id);
		for (int i = 0; i < 40 && !done.test(reply); i++) {
			Thread.sleep(1000);
			reply = admin.json("vcenter", "op", op, "id", "" + id);
		}
		return reply;
	}

	@Test
	void vcenter() throws Exception {
		Manager manager = TestServer.start();
		admin = TestServer.login("admin", "admin");
		String sdk = VCenterStandIn.start(0, "../../stubs/vcenter/demo.json", "standin");
		Data.vcenterPort = Integer.parseInt(sdk.replaceAll(".*:(\\d+)/sdk", "$1"));
		// nanoTime % 250 is 0 to 249, so the last part is 1 to 250. This picks a loopback address
		// per run, which getByIp then uses to find this host.
		String ip = "127.0.41." + (1 + System.nanoTime() % 250);
		int sid = admin.json("systems", "op", "addsystem", "sid", "V" + System.nanoTime() % 100, "name", "vCenter", "environment", "PRD").path("id").asInt();
		admin.json("hosts", "op", "add", "name", "127.0.0.1", "ip", ip, "sid", "" + sid, "machine", "4", "environment", "PRD");
		int id = manager.hosts.getByIp(ip).id;
		assertEquals("User is not set", waitFor(id, "status", r -> r.path("status").asText().equals("User is not set")).path("status").asText());

		admin.json("vcenter", "op", "setlogin", "id", "" + id, "user", "administrator@vsphere.local", "password", "wrong");
		assertTrue(waitFor(id, "status", r -> r.path("status").asText().startsWith("Cannot connect")).path("error").asBoolean());
		boolean alert = false;
		// Polls the alert list for up to 20 s until an alert with code 41 for this host id
		// appears.
		for (int i = 0; i < 20 && !alert; i++, Thread.sleep(1000))
			for (JsonNode a : admin.json("alerts", "op", "alerts").path("alerts"))
				alert |= a.path("cd").asInt() == 41 && a.path("hid").asInt() == id;
		assertTrue(alert);

		admin.json("vcenter", "op", "setlogin", "id", "" + id, "user", "administrator@vsphere.local", "password", "Vc-Demo-1");
		assertEquals(2, waitFor(id, "status", r -> r.path("hostcount").asInt() == 2).path("hostcount").asInt());
		assertEquals("[{\"id\":\"host-11\",\"nm\":\"esx02.lab.local\",\"ut\":86400,\"st\":\"yellow\",\"mm\":\"true\",\"cs\":\"connected\"},"
				+ "{\"id\":\"host-10\",\"nm\":\"esx01.lab.local\",\"ut\":1728000,\"st\":\"green\",\"mm\":\"false\",\"cs\":\"connected\"}]",
				admin.json("vcenter", "op", "hosts", "id", "" + id).path("hosts").toString());
		assertEquals("{\"nm\":\"ds-ssd-01\",\"cp\":\"1099511627776\",\"fs\":\"412316860416\",\"t\":\"VMFS\",\"uc\":\"107374182400\"}",
				admin.json("vcenter", "op", "datastores", "id", "" + id).path("datastores").get(0).toString());
		assertEquals("7.0.3/2", admin.json("vcenter", "op", "info", "id", "" + id).path("version").asText() + "/"
				+ admin.json("vcenter", "op", "info", "id", "" + id).path("hostcount").asInt());

		// the login is kept with the host, where the hosts are loaded from at start
		GenericTable row = manager.database.getData("select osuser,ospassword,osuserupdated from units where id=?", id);
		assertTrue(row.next());
		// The stored password is not the plain text: decrypting it with a key built from the
		// osuserupdated value gives back the password that was set.
		assertEquals("administrator@vsphere.local/Vc-Demo-1", row.getString("osuser") + "/"
				+ new Crypto().decrypt(Utils.longtoBytes(row.getLong("osuserupdated") + 147654), row.getString("ospassword")));
	}
}
