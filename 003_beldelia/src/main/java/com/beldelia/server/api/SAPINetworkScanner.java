package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.user.UserRights;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reachability scan of one /24 subnet (addresses .1 to .254), given as its first three parts,
 * e.g. "10.1.2". One router instance serves every request, so the single running scan and its
 * results live here until the next scan starts.
 */
public class SAPINetworkScanner {
	private static final int PING_TIMEOUT = 1000;
	private static final int THREADS = 32;

	private volatile String subnet = "";
	private volatile long started = 0;
	private volatile long finished = 0;
	private volatile boolean stopped = false;
	private final AtomicInteger done = new AtomicInteger();
	/** Reachable addresses by last octet, so they list in address order. */
	private final Map<Integer, Found> found = new TreeMap<>();

	private static final class Found {
		final String ip, name;
		final long ping;

		Found(String ip, String name, long ping) {
			this.ip = ip;
			this.name = name;
			this.ping = ping;
		}
	}

	public String get(RequestContainer api) {
		switch(Web.getParameterString(api.request, "op")) {
			case "start":
				return start(api);
			case "status":
				return status(api);
			case "stop":
				return stop(api);
		}
		return JsonUtils.error("Incorrect operation");
	}

	private synchronized String start(RequestContainer api) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		if(running()) return JsonUtils.error("A network scan is already running");

		String value = Web.getParameterString(api.request, "subnet").trim();
		byte[] prefix = parse(value);
		if(prefix == null) return JsonUtils.error("Incorrect subnet, e.g. 192.168.1", "field", "subnet");

		subnet = value;
		stopped = false;
		done.set(0);
		synchronized(found) { found.clear(); }
		started = System.currentTimeMillis();
		finished = 0;

		Thread thread = new Thread(() -> run(prefix), "BeldeLia-NetworkScan - " + value);
		thread.setDaemon(true);
		thread.start();
		return JsonUtils.success();
	}

	/** Three numbers 0-255 separated by dots, or null. */
	private static byte[] parse(String value) {
		String[] parts = value.split("\\.");
		if(parts.length != 3) return null;
		byte[] prefix = new byte[3];
		for(int i = 0; i < 3; i++) {
			if(!parts[i].matches("[0-9]{1,3}")) return null;
			int n = Integer.parseInt(parts[i]);
			if(n > 255) return null;
			prefix[i] = (byte) n;
		}
		return prefix;
	}

	private void run(byte[] prefix) {
		ExecutorService pool = Executors.newFixedThreadPool(THREADS, r -> {
			Thread t = new Thread(r, "BeldeLia-NetworkScanPool");
			t.setDaemon(true);
			return t;
		});
		try {
			List<Future<?>> tasks = new ArrayList<>();
			for(int last = 1; last <= 254; last++) {
				final int octet = last;
				tasks.add(pool.submit(() -> {
					if(!stopped) check(prefix, octet);
					done.incrementAndGet();
				}));
			}
			for(Future<?> task : tasks) {
				try { task.get(); } catch(Exception ignored) { }
			}
		}
		finally {
			pool.shutdownNow();
			finished = System.currentTimeMillis();
		}
	}

	private void check(byte[] prefix, int octet) {
		try {
			InetAddress address = InetAddress.getByAddress(new byte[] { prefix[0], prefix[1], prefix[2], (byte) octet });
			long start = System.currentTimeMillis();
			if(!address.isReachable(PING_TIMEOUT)) return;
			long ping = System.currentTimeMillis() - start;
			// Reverse lookup; the address itself comes back when no name is known.
			String name = address.getCanonicalHostName();
			synchronized(found) { found.put(octet, new Found(address.getHostAddress(), name, ping)); }
		}
		catch(Exception ignored) {
			// not reachable
		}
	}

	private boolean running() {
		return started > 0 && finished == 0;
	}

	private String status(RequestContainer api) {
		SRJson json = new SRJson();
		json.add("subnet", subnet);
		json.add("running", running());
		json.add("stopped", stopped);
		json.add("started", started);
		json.add("finished", finished);
		json.add("scanned", done.get());
		json.add("total", 254);
		SRJsonNode array = json.addArray("hosts");
		synchronized(found) {
			for(Found item : found.values()) {
				SRJsonNode node = new SRJsonNode();
				node.add("ip", item.ip);
				node.add("nm", item.name);
				node.add("ping", item.ping);
				// Id of the registered host with this address, 0 when it is not registered.
				Host host = api.manager.hosts.getByIp(item.ip);
				node.add("hostid", host == null ? 0 : host.id);
				array.addToArray(node);
			}
		}
		return json.toString();
	}

	private String stop(RequestContainer api) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		if(!running()) return JsonUtils.error("No network scan is running");
		stopped = true;
		return JsonUtils.success();
	}
}
