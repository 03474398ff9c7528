/*
 * Helpers shared by probe tests. probe connects a ProbeStandIn to the running server's probe port
 * from a given source address and starts it answering. hostId finds the host the server keeps
 * under that address, until polls an API call, and find picks an element out of a JSON array.
 */
package com.beldelia.server.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.TestServer;
import com.beldelia.stubs.probe.ProbeStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Stand-in probes connected in-process to the test server's probe port; a probe's host is named by its source address. */
public final class ProbeFixture {

	private ProbeFixture() {
	}

	/** A stand-in that said hello from the source address, was accepted and answers the server. */
	public static ProbeStandIn probe(String source) throws IOException {
		// The probe dials the server's probe port on loopback and says hello as source. The
		// trailing false keeps the token valid; ProbeRulesTest passes true to get it refused.
		ProbeStandIn probe = new ProbeStandIn("127.0.0.1", TestServer.start().probePort, source, null, null, false);
		String reply = probe.connect();
		assertTrue(reply.startsWith("accepted|"), reply);
		// connect only exchanges the hello; start is what lets the probe answer server requests,
		// and ProbeRulesTest's silent probe leaves it out.
		probe.start();
		return probe;
	}

	public static int hostId(String source) {
		// Hosts created by probes are named by their source address, so the name lookup finds
		// them.
		return TestServer.start().hosts.getByName(source).id;
	}

	/** Calls until the reply passes (at most 40 s) and returns the last reply. */
	public static JsonNode until(Supplier<JsonNode> call, Predicate<JsonNode> done) {
		JsonNode reply = call.get();
		// One call is always made; further calls follow every 300 ms until done passes or 40 s go
		// by. The last reply is returned even on timeout, so callers must assert on it.
		for(long end = System.currentTimeMillis() + 40000; !done.test(reply) && System.currentTimeMillis() < end; reply = call.get()) {
			try {
				Thread.sleep(300);
			} catch(InterruptedException e) {
				// until declares no checked exceptions, so an interrupt ends it as an
				// IllegalStateException.
				throw new IllegalStateException(e);
			}
		}
		return reply;
	}

	/** The element of the array whose field has the value, or a missing node. */
	public static JsonNode find(JsonNode array, String field, String value) {
		for(JsonNode node : array)
			if(node.path(field).asText().equals(value))
				return node;
		// path(-1) on an array gives a missing node, so callers test isMissingNode() instead of
		// null; a missing array also iterates empty and ends here.
		return array.path(-1);
	}
}
