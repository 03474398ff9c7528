/*
 * Checks DiscoveryTargets.parse: how CIDR blocks, ranges and single addresses expand, merge and
 * sort. It also checks which targets are refused with which message, and how
 * Data.discoveryLoopback decides whether loopback addresses are allowed.
 */
package com.beldelia.server.autodiscovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beldelia.server.Data;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/** Which addresses a discovery scan covers. */
class DiscoveryTargetsTest {

	/**
	 * parse yields an Iterable; its addresses are copied into a list in the order it gives them.
	 */
	private static List<String> addresses(String... targets) {
		List<String> list = new ArrayList<>();
		DiscoveryTargets.parse(List.of(targets)).forEach(list::add);
		return list;
	}

	@Test
	void ranges() {
		// a CIDR leaves out its network and broadcast address; ranges are merged and ordered
		assertEquals(List.of("10.0.0.1", "10.0.0.2", "10.0.0.3", "10.0.0.4"), addresses("10.0.0.3-10.0.0.4", "10.0.0.0/30", "10.0.0.2"));
		// A /31 has only two addresses and keeps both.
		assertEquals(List.of("10.0.0.4", "10.0.0.5"), addresses("10.0.0.4/31"));
		// A /15 spans 131,072 addresses, twice the limit.
		assertEquals("A scan may contain at most 65,536 unique IPv4 addresses",
				assertThrows(IllegalArgumentException.class, () -> addresses("10.0.0.0/15")).getMessage());
		for (String bad : List.of("224.0.0.1", "0.0.0.1", "10.0.0.9-10.0.0.1", "10.0.0.256", "10.0.0.0/33", "host.example"))
			assertEquals("Invalid unicast IPv4 target: " + bad, assertThrows(IllegalArgumentException.class, () -> addresses(bad)).getMessage());
		// The flag is a static that other tests set too, so its value is saved and put back in
		// finally.
		boolean loopback = Data.discoveryLoopback;
		try {
			Data.discoveryLoopback = false;
			assertThrows(IllegalArgumentException.class, () -> addresses("126.255.255.255-127.0.0.1"));
			Data.discoveryLoopback = true;
			assertEquals(List.of("127.0.0.2", "127.0.0.3"), addresses("127.0.0.2-127.0.0.3"));
		} finally {
			Data.discoveryLoopback = loopback;
		}
	}
}
