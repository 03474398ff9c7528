package com.beldelia.server.host;

import static com.beldelia.server.host.ProbeFixture.find;
import static com.beldelia.server.host.ProbeFixture.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.utils.Crypto;
import com.beldelia.server.TestServer;
import com.beldelia.stubs.probe.ProbeStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** The rules the probe connection rests on, with stand-in probes on 127.0.7.x. */
class ProbeRulesTest {
	private final TestServer.Client admin = TestServer.login("admin", "admin");
	private final int port = TestServer.start().probePort;

	/** An alert of the code (of the host, or of any with hid 0) that mentions the text. */
	private boolean alert(int code, String hid, String text) {
		Predicate<JsonNode> found = reply -> {
			for(JsonNode alert : reply.path("alerts"))
				if(alert.path("cd").asInt() == code && alert.toString().contains(text))
					return true;
			return false;
		};
		// the alert thread takes queued alerts in every few seconds
		return found.test(until(() -> admin.json("alerts", "op", "alerts", "hid", hid, "length", "1000"), found));
	}

	@Test
	void helloTokenIsChecked() throws IOException {
		try(ProbeStandIn forged = new ProbeStandIn("127.0.0.1", port, "127.0.7.1", null, null, true)) {
			assertEquals("rejected|Incorrect probe token", forged.connect());
		}
		assertTrue(alert(18, "0", "Incorrect probe token"));
		assertTrue(find(admin.json("hosts", "op", "basiclist").path("hosts"), "name", "127.0.7.1").isMissingNode());
		// a known host name with a wrong token is refused the same way
		ProbeFixture.probe("127.0.7.2").close();
		try(ProbeStandIn forged = new ProbeStandIn("127.0.0.1", port, "127.0.7.3", "127.0.7.2", null, true)) {
			assertEquals("rejected|Incorrect probe token", forged.connect());
		}
		// a hello with the right token for an hour-old request time, as a replayed one, is refused
		long time = System.currentTimeMillis() - 3600_000;
		try(Socket replay = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName("127.0.7.4"), 0)) {
			DataOutputStream out = new DataOutputStream(replay.getOutputStream());
			out.writeLong(0);
			out.writeByte(0);
			out.writeUTF("{\"CMD\":\"hello\",\"hostname\":\"127.0.7.2\",\"ip\":\"127.0.7.4\",\"os\":\"Linux\",\"username\":\"sap\",\"requesttime\":" + time
					+ ",\"token\":\"" + Crypto.encrypt(time + 1381579, "127.0.7.2_127.0.7.4_Linux_sap_" + time) + "\"}");
			assertEquals("0|rejected|Probe request time is out of range", new DataInputStream(replay.getInputStream()).readUTF());
		}
	}

	@Test
	void oneProbePerAddress() throws IOException {
		ProbeStandIn first = ProbeFixture.probe("127.0.7.10");
		String id = "" + ProbeFixture.hostId("127.0.7.10");
		try(ProbeStandIn second = new ProbeStandIn("127.0.0.1", port, "127.0.7.10", "second-on-10", null, false)) {
			// the second connection from the address closes both
			assertThrows(IOException.class, second::connect);
		}
		assertFalse(until(() -> admin.json("probe", "op", "get", "id", id), j -> !j.path("probes").path(0).path("connected").asBoolean())
				.path("probes").path(0).path("connected").asBoolean());
		first.close();
	}

	@Test
	void repliesFindTheirRequestsById() throws IOException {
		try(ProbeStandIn probe = ProbeFixture.probe("127.0.7.20")) {
			String id = "" + ProbeFixture.hostId("127.0.7.20");
			// "cores" takes a second of sampling, so the later hardwareinfo is answered first
			var cores = CompletableFuture.supplyAsync(() -> admin.json("unit", "op", "cores", "id", id));
			var hardware = CompletableFuture.supplyAsync(() -> admin.json("unithardwareinfo", "id", id));
			assertTrue(cores.join().has("cores"));
			assertTrue(hardware.join().has("os.family"));
		}
	}

	@Test
	void unansweredRequestsTimeOut() throws IOException {
		// this stand-in says hello and then answers nothing
		try(ProbeStandIn silent = new ProbeStandIn("127.0.0.1", port, "127.0.7.30", null, null, false)) {
			assertTrue(silent.connect().startsWith("accepted|"));
			String id = "" + ProbeFixture.hostId("127.0.7.30");
			admin.json("hosts", "op", "setmaintenance", "id", id, "value", "0");
			admin.json("settings", "op", "set", "name", "param-timeout-probe-request", "value", "1500");
			String error = admin.json("unit", "op", "cores", "id", id).path("error").asText();
			assertTrue(error.matches("Probe Request Timeout:1\\d\\d\\|cores"), error);
			assertTrue(alert(34, id, "Probe request timeout"));
		}
		finally {
			admin.json("settings", "op", "set", "name", "param-timeout-probe-request", "value", "60000");
		}
	}

	@Test
	void diskAndCpuThresholdsRaiseAlerts() throws IOException {
		try(ProbeStandIn probe = ProbeFixture.probe("127.0.7.40")) {
			String id = "" + ProbeFixture.hostId("127.0.7.40");
			admin.json("hosts", "op", "setmaintenance", "id", id, "value", "0");
			thresholds("12", "1");
			thresholds("43", "0");
			admin.json("unitdisks", "id", id);
			assertTrue(until(() -> admin.json("alerts", "op", "alerts", "hid", id, "length", "1000"),
					j -> !find(j.path("alerts"), "cd", "12").isMissingNode() && !find(j.path("alerts"), "cd", "43").isMissingNode()).path("alerts").size() > 1);
		}
		finally {
			thresholds("12", "90", "93", "96", "99");
			thresholds("43", "85", "90", "95", "100");
		}
	}

	/** Info, warning, critical and fatal levels of an alert code; missing levels are off (-1). */
	private void thresholds(String code, String... levels) {
		String[] l = { "-1", "-1", "-1", "-1" };
		System.arraycopy(levels, 0, l, 0, levels.length);
		assertTrue(admin.json("alertsettings", "op", "setthresholds", "code", code, "min", "-1", "max", "100",
				"info", l[0], "warning", l[1], "critical", l[2], "fatal", l[3]).path("success").asBoolean());
	}
}
