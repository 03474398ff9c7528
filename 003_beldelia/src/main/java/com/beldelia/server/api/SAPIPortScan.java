package com.beldelia.server.api;

import com.beldelia.common.ports.KnownPorts;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.SRPort;
import com.beldelia.server.user.UserRights;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TCP port scan of a registered host. One router instance serves every request, so the running
 * scans live here; a scan runs in the background and fills the host's openPorts, lastScannedPort
 * and lastScanTime, which "status" (and the hosts API) read.
 */
public class SAPIPortScan {
	private static final int CONNECT_TIMEOUT = 500;
	private static final int THREADS_PER_SCAN = 32;
	private static final int MAX_SCANS = 4;

	private final ConcurrentHashMap<Integer, Scan> scans = new ConcurrentHashMap<>();

	private static final class Scan {
		final int from, to;
		final long started = System.currentTimeMillis();
		final AtomicInteger done = new AtomicInteger();
		volatile boolean stopped = false;
		volatile long finished = 0;

		Scan(int from, int to) {
			this.from = from;
			this.to = to;
		}

		boolean running() {
			return finished == 0;
		}
	}

	public String get(RequestContainer api) {
		Host host = api.manager.hosts.get(Web.getParameterInteger(api.request, "hostid"));
		if(host == null || !api.getUser().groupAllowed(host.gidlist())) return JsonUtils.error("Host is not found");

		switch(Web.getParameterString(api.request, "op")) {
			case "start":
				return start(api, host);
			case "status":
				return status(host);
			case "stop":
				return stop(api, host);
		}
		return JsonUtils.error("Incorrect operation");
	}

	/**
	 * Ports "from" to "to" (default 1 to 1024) are tried. The host's previous results are cleared
	 * first.
	 */
	private synchronized String start(RequestContainer api, Host host) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");

		int from = Web.getParameterInteger(api.request, "from", 1);
		int to = Web.getParameterInteger(api.request, "to", 1024);
		if(from < 1 || to > 65535 || from > to) return JsonUtils.error("Incorrect port range");

		Scan current = scans.get(host.id);
		if(current != null && current.running()) return JsonUtils.error("A scan is already running for this host");

		long running = scans.values().stream().filter(Scan::running).count();
		if(running >= MAX_SCANS) return JsonUtils.error("Too many scans are running; try again later");

		Scan scan = new Scan(from, to);
		scans.put(host.id, scan);
		host.openPorts.clear();
		host.lastScannedPort = 0;

		Thread thread = new Thread(() -> run(host, scan), "BeldeLia-PortScan - " + host.name);
		thread.setDaemon(true);
		thread.start();
		return JsonUtils.success();
	}

	private void run(Host host, Scan scan) {
		ExecutorService pool = Executors.newFixedThreadPool(THREADS_PER_SCAN, r -> {
			Thread t = new Thread(r, "BeldeLia-PortScanPool - " + host.name);
			t.setDaemon(true);
			return t;
		});
		try {
			List<Future<?>> tasks = new ArrayList<>();
			for(int port = scan.from; port <= scan.to; port++) {
				final int number = port;
				tasks.add(pool.submit(() -> {
					if(!scan.stopped) check(host, number);
					scan.done.incrementAndGet();
					host.lastScannedPort = Math.max(host.lastScannedPort, number);
				}));
			}
			for(Future<?> task : tasks) {
				try { task.get(); } catch(Exception ignored) { }
			}
		}
		finally {
			pool.shutdownNow();
			host.lastScanTime = System.currentTimeMillis();
			scan.finished = host.lastScanTime;
		}
	}

	private void check(Host host, int number) {
		long start = System.currentTimeMillis();
		try(Socket socket = new Socket()) {
			// Same target as the scheduled port checks: the host name.
			socket.connect(new InetSocketAddress(host.name, number), CONNECT_TIMEOUT);
			SRPort port = new SRPort(number, KnownPorts.name(number));
			port.open = true;
			port.lastScan = System.currentTimeMillis();
			port.ping = port.lastScan - start;
			host.openPorts.put(number, port);
		}
		catch(Exception closed) {
			// closed, filtered or unresolvable: not listed
		}
	}

	private String status(Host host) {
		Scan scan = scans.get(host.id);
		SRJson json = new SRJson();
		json.add("running", scan != null && scan.running());
		json.add("from", scan == null ? 0 : scan.from);
		json.add("to", scan == null ? 0 : scan.to);
		json.add("scanned", scan == null ? 0 : scan.done.get());
		json.add("started", scan == null ? 0 : scan.started);
		json.add("stopped", scan != null && scan.stopped);
		json.add("lastscannedport", host.lastScannedPort);
		json.add("lastscantime", host.lastScanTime);
		SRJsonNode ports = json.addArray("ports");
		for(Integer number : host.getOpenPorts()) {
			SRPort port = host.openPorts.get(number);
			if(port == null) continue;
			SRJsonNode node = new SRJsonNode();
			node.add("number", port.number);
			node.add("name", port.name);
			node.add("ping", port.ping);
			node.add("scanned", port.lastScan);
			ports.addToArray(node);
		}
		return json.toString();
	}

	private String stop(RequestContainer api, Host host) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		Scan scan = scans.get(host.id);
		if(scan == null || !scan.running()) return JsonUtils.error("No scan is running for this host");
		scan.stopped = true;
		return JsonUtils.success();
	}
}
