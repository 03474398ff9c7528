package com.beldelia.server.autodiscovery;

import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Network discovery of SAP instances and SAP HANA databases in the IPv4 ranges of the setting
 * autodiscovery.config. Each host is checked for reachability, then its SAP ports are probed with
 * TCP connects: sapstartsrv HTTP (5NN13) and HANA SQL (3NN15) for every instance number NN, and
 * with scanNonstandard also sapstartsrv HTTPS (5NN14), the HANA system database (3NN13), the
 * dispatcher (32NN), the gateway (33NN) and the message server (36NN). Open sapstartsrv ports are
 * identified with GetInstanceProperties, open HANA ports with the SQL protocol's initialization
 * request. Speed settings decide the number of parallel probes, the pause after each probe and
 * whether one host is scanned at a time. One scan runs at a time; its results stay in memory until
 * the next scan starts.
 */
public final class Autodiscovery {

	private static final Autodiscovery INSTANCE = new Autodiscovery(new DiscoveryConfig.SettingsStore());
	private static final int HOST_PAGE = 100;
	private static final int PORT_PAGE = 50;
	/** Assumed time of a refused connect on a responsive host, for the lower estimate. */
	private static final int REFUSED_MS = 50;
	private static final byte[] HANA_INIT = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 4, 20, 0, 4, 1, 0, 0, 1, 1, 1 };

	private final DiscoveryConfig.Store store;
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.followRedirects(HttpClient.Redirect.NEVER).build();
	private volatile Run run;

	Autodiscovery(DiscoveryConfig.Store store) {
		this.store = store;
	}

	public static Autodiscovery instance() {
		return INSTANCE;
	}

	/**
	 * Saved settings, local networks (the preferred one first), scan state and limits.
	 */
	public Map<String, Object> settings() {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("config", config());
		result.put("networks", DiscoveryConfig.networks());
		result.put("status", status());
		result.put("limits", Map.of("maxHosts", DiscoveryConfig.MAX_HOSTS, "maxWorkers", DiscoveryConfig.MAX_WORKERS,
				"maxTargets", 256));
		return result;
	}

	/**
	 * The saved settings; a missing or unreadable value gives the defaults.
	 */
	public DiscoveryConfig config() {
		try {
			return DiscoveryConfig.parse(store.read());
		} catch (Exception e) {
			return DiscoveryConfig.defaults();
		}
	}

	/**
	 * Saves the settings. While a scan runs only speed and timing may change; they apply to the
	 * running scan at once.
	 */
	public synchronized void save(DiscoveryConfig config) throws Exception {
		Run current = run;
		boolean active = current != null && current.active();
		if (active && !current.config.sameScope(config))
			throw new IllegalStateException("Stop the running scan before changing its targets or scan options.");
		store.write(DiscoveryConfig.JSON.writeValueAsString(config));
		if (active) current.update(config);
	}

	/**
	 * Size and duration of a scan with these settings, without scanning. maxSeconds assumes every
	 * probe runs into the timeout; minSeconds assumes responsive hosts that refuse closed ports at
	 * once.
	 */
	public Map<String, Object> estimates(DiscoveryConfig config) {
		DiscoveryTargets targets = DiscoveryTargets.parse(config.targets());
		long hosts = targets.count;
		long ports = ports(config).size();
		long workers = config.workers();
		long probes = hosts * ports;
		long slowProbe = config.timeoutMs() + config.waitMs();
		long fastProbe = REFUSED_MS + config.waitMs();
		// Unresponsive hosts cost only their reachability check unless they are scanned anyway.
		long maxMs = hosts * config.timeoutMs() + (config.scanUnresponsive() ? probes * slowProbe : 0);
		long minMs = hosts * REFUSED_MS + probes * fastProbe;
		Map<String, Object> estimate = new LinkedHashMap<>();
		estimate.put("hosts", hosts);
		estimate.put("portsPerHost", ports);
		estimate.put("probes", probes);
		estimate.put("workers", workers);
		estimate.put("waitMs", config.waitMs());
		estimate.put("timeoutMs", config.timeoutMs());
		estimate.put("metadataTimeoutMs", config.metadataTimeoutMs());
		estimate.put("singleHost", config.singleHost());
		estimate.put("minSeconds", (minMs / workers + 999) / 1000);
		estimate.put("maxSeconds", (Math.max(maxMs, minMs) / workers + 999) / 1000);
		return estimate;
	}

	/**
	 * Saves the settings as enabled and starts a scan of their targets.
	 */
	public synchronized void begin(DiscoveryConfig config) throws Exception {
		Run current = run;
		if (current != null && current.active()) throw new IllegalStateException("A discovery scan is already running.");
		DiscoveryTargets targets = DiscoveryTargets.parse(config.targets());
		if (targets.count < 1) throw new IllegalArgumentException("Enter at least one target address or range.");
		DiscoveryConfig enabled = config.withEnabled(true);
		save(enabled);
		Run next = new Run(enabled, targets);
		run = next;
		Thread thread = new Thread(next, "BeldeLia-Autodiscovery");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void pause() {
		active().setPaused(true);
	}

	public synchronized void resumeScan() {
		active().setPaused(false);
	}

	public synchronized void stopScan() {
		active().stop();
	}

	private Run active() {
		Run current = run;
		if (current == null || !current.active()) throw new IllegalStateException("No discovery scan is running.");
		return current;
	}

	/**
	 * State and counters of the current or last scan; "idle" before the first one.
	 */
	public Map<String, Object> status() {
		Run current = run;
		if (current == null) return Map.of("state", "idle", "runId", "");
		return current.status();
	}

	/**
	 * One page of scanned hosts matching the filter (all, responsive, nonresponsive) and the search
	 * text (address, name, SID or instance name). With ip, the host's details and one page of its
	 * open ports are added.
	 */
	public Map<String, Object> results(String query, String filter, int offset, String ip, int portOffset) {
		Run current = run;
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("runId", current == null ? "" : current.id);
		result.put("offset", offset);
		result.put("limit", HOST_PAGE);
		if (current == null) {
			result.put("total", 0);
			result.put("hosts", List.of());
			return result;
		}
		String search = query.trim().toLowerCase(Locale.ROOT);
		List<Map<String, Object>> page = new ArrayList<>();
		int total = 0;
		for (HostResult host : current.hosts()) {
			if (filter.equals("responsive") && !host.responsive) continue;
			if (filter.equals("nonresponsive") && host.responsive) continue;
			if (!search.isEmpty() && !host.matches(search)) continue;
			if (total >= offset && page.size() < HOST_PAGE) page.add(host.summary());
			total++;
		}
		result.put("total", total);
		result.put("hosts", page);
		if (!ip.isEmpty()) {
			HostResult host = current.host(ip);
			if (host == null) throw new IllegalArgumentException("This host is not part of the discovery results.");
			result.put("host", host.detail(portOffset));
		}
		return result;
	}

	/**
	 * The discovered values of one item, as DiscoveryInventory.Target reads them. The run must still
	 * be the current one.
	 */
	public Map<String, String> insertionItem(String runId, String ip, String kind, String itemId) {
		Run current = run;
		if (current == null || !current.id.equals(runId))
			throw new IllegalArgumentException("These discovery results are no longer current. Refresh the results.");
		HostResult host = current.host(ip);
		Item item = host == null ? null : host.item(kind, itemId);
		if (item == null) throw new IllegalArgumentException("The discovered item is no longer available. Refresh the results.");
		return new HashMap<>(item.info);
	}

	/**
	 * Probed ports in scan order.
	 */
	static List<Integer> ports(DiscoveryConfig config) {
		List<Integer> ports = new ArrayList<>();
		for (int nr = 0; nr < 100; nr++) {
			ports.add(50_013 + nr * 100);
			ports.add(30_015 + nr * 100);
			if (config.scanNonstandard()) {
				ports.add(50_014 + nr * 100);
				ports.add(30_013 + nr * 100);
				ports.add(3_200 + nr);
				ports.add(3_300 + nr);
				ports.add(3_600 + nr);
			}
		}
		return ports;
	}

	/** Service name of a probed port. */
	static String service(int port) {
		if (port >= 3_200 && port < 3_300) return "SAP dispatcher";
		if (port >= 3_300 && port < 3_400) return "SAP gateway";
		if (port >= 3_600 && port < 3_700) return "SAP message server";
		return switch (port % 100) {
			case 13 -> port >= 50_000 ? "SAP start service (HTTP)" : "SAP HANA system database SQL";
			case 14 -> "SAP start service (HTTPS)";
			case 15 -> "SAP HANA SQL";
			default -> "";
		};
	}

	/** Two-digit instance number of a probed port. */
	static String number(int port) {
		int nr = port < 10_000 ? port % 100 : (port / 100) % 100;
		return String.format("%02d", nr);
	}

	/** One discovered instance or database. */
	private record Item(String kind, String id, Map<String, String> info) {
		Map<String, Object> json() {
			Map<String, Object> value = new LinkedHashMap<>(info);
			value.put("kind", kind);
			value.put("itemId", id);
			return value;
		}
	}

	/** One scanned address. Written by one worker, read by requests. */
	private static final class HostResult {
		final String ip;
		volatile String name = "";
		volatile boolean responsive;
		volatile boolean scanned;
		final List<Integer> open = new ArrayList<>();
		final List<Item> items = new ArrayList<>();

		HostResult(String ip) {
			this.ip = ip;
		}

		synchronized void open(int port) {
			if (!open.contains(port)) open.add(port);
			open.sort(Integer::compare);
		}

		synchronized List<Integer> openPorts() {
			return new ArrayList<>(open);
		}

		synchronized void add(Item item) {
			items.add(item);
		}

		synchronized Item item(String kind, String id) {
			return items.stream().filter(item -> item.kind.equals(kind) && item.id.equals(id)).findFirst().orElse(null);
		}

		synchronized long count(String kind) {
			return items.stream().filter(item -> item.kind.equals(kind)).count();
		}

		synchronized boolean matches(String search) {
			if (ip.contains(search) || name.toLowerCase(Locale.ROOT).contains(search)) return true;
			for (Item item : items) {
				if (item.info.getOrDefault("sid", "").toLowerCase(Locale.ROOT).contains(search)
						|| item.info.getOrDefault("name", "").toLowerCase(Locale.ROOT).contains(search))
					return true;
			}
			return false;
		}

		synchronized Map<String, Object> summary() {
			Map<String, Object> value = new LinkedHashMap<>();
			value.put("ip", ip);
			value.put("name", name);
			value.put("responsive", responsive);
			value.put("scanned", scanned);
			value.put("openPorts", open.size());
			value.put("instances", count("instance"));
			value.put("databases", count("database"));
			value.put("items", items.stream().map(Item::json).toList());
			return value;
		}

		synchronized Map<String, Object> detail(int portOffset) {
			Map<String, Object> value = summary();
			List<Map<String, Object>> ports = new ArrayList<>();
			for (int i = portOffset; i < open.size() && ports.size() < PORT_PAGE; i++) {
				int port = open.get(i);
				ports.add(Map.of("port", port, "service", service(port), "number", number(port)));
			}
			value.put("ports", ports);
			value.put("portOffset", portOffset);
			value.put("portLimit", PORT_PAGE);
			return value;
		}
	}

	/** One scan, run on its own thread with a worker pool for the probes. */
	private final class Run implements Runnable {
		final String id = UUID.randomUUID().toString();
		volatile DiscoveryConfig config;
		final DiscoveryTargets targets;
		final List<Integer> ports;
		final Map<String, HostResult> byIp = new ConcurrentHashMap<>();
		final List<HostResult> order = new ArrayList<>();
		final AtomicInteger scannedHosts = new AtomicInteger();
		final AtomicInteger responsiveHosts = new AtomicInteger();
		final AtomicInteger openPorts = new AtomicInteger();
		final AtomicInteger instances = new AtomicInteger();
		final AtomicInteger databases = new AtomicInteger();
		final long started = System.currentTimeMillis();
		volatile long finished;
		volatile String state = "running";
		volatile String error = "";
		private boolean paused;
		private boolean stopped;
		private int inFlight;
		private final ThreadPoolExecutor pool;

		Run(DiscoveryConfig config, DiscoveryTargets targets) {
			this.config = config;
			this.targets = targets;
			this.ports = ports(config);
			int workers = config.workers();
			pool = new ThreadPoolExecutor(workers, workers, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
				Thread t = new Thread(r, "BeldeLia-AutodiscoveryWorker");
				t.setDaemon(true);
				return t;
			});
		}

		boolean active() {
			return finished == 0;
		}

		synchronized void setPaused(boolean value) {
			if (stopped) throw new IllegalStateException("The scan is stopping.");
			paused = value;
			state = value ? "paused" : "running";
			notifyAll();
		}

		synchronized void stop() {
			stopped = true;
			paused = false;
			state = "stopping";
			notifyAll();
			// Probes that never started are cancelled, so nothing waits for them.
			for (Runnable task : pool.shutdownNow()) {
				if (task instanceof Future<?> future) future.cancel(true);
			}
		}

		/** Applies new speed and timing; the worker count of the pool follows. */
		synchronized void update(DiscoveryConfig next) {
			config = next;
			int workers = next.workers();
			if (workers > pool.getMaximumPoolSize()) {
				pool.setMaximumPoolSize(workers);
				pool.setCorePoolSize(workers);
			} else {
				pool.setCorePoolSize(workers);
				pool.setMaximumPoolSize(workers);
			}
			notifyAll();
		}

		/** Blocks while paused; false once the scan is stopping. */
		synchronized boolean proceed() {
			while (paused && !stopped) {
				try {
					wait(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return !stopped && !Thread.currentThread().isInterrupted();
		}

		synchronized List<HostResult> hosts() {
			return new ArrayList<>(order);
		}

		HostResult host(String ip) {
			return byIp.get(ip);
		}

		@Override
		public void run() {
			SRFileLogger.logDaily("autodiscovery", "Scan " + id + " started: " + targets.count + " addresses, " + ports.size()
					+ " ports per host, speed " + config.speed());
			try {
				for (String ip : targets) {
					if (!proceed()) break;
					if (config.singleHost()) {
						scanHost(ip, true);
						continue;
					}
					synchronized (this) {
						while (inFlight >= config.workers() && !stopped) wait(500);
						if (stopped) break;
						inFlight++;
					}
					pool.execute(() -> {
						try {
							scanHost(ip, false);
						} finally {
							synchronized (Run.this) {
								inFlight--;
								Run.this.notifyAll();
							}
						}
					});
				}
				synchronized (this) {
					while (inFlight > 0 && !stopped) wait(500);
				}
				state = stopped ? "stopped" : "completed";
			} catch (Exception e) {
				state = stopped ? "stopped" : "failed";
				error = stopped ? "" : "The scan stopped unexpectedly: " + e.getClass().getSimpleName();
				if (!stopped) Debugger.error("Autodiscovery failed: " + e);
			} finally {
				pool.shutdownNow();
				finished = System.currentTimeMillis();
				SRFileLogger.logDaily("autodiscovery", "Scan " + id + " " + state + ": " + scannedHosts.get() + " hosts scanned, "
						+ responsiveHosts.get() + " responsive, " + instances.get() + " instances, " + databases.get() + " databases");
			}
		}

		/**
		 * Checks one address: reachability, the port probes (spread over the pool when one host is
		 * scanned at a time) and the identification of open SAP ports.
		 */
		void scanHost(String ip, boolean parallel) {
			HostResult host = new HostResult(ip);
			synchronized (this) {
				order.add(host);
			}
			byIp.put(ip, host);
			try {
				host.responsive = reachable(ip);
				if (host.responsive || config.scanUnresponsive()) {
					if (parallel) {
						List<Future<?>> probes = new ArrayList<>();
						for (int port : ports) probes.add(pool.submit(() -> probe(host, port)));
						for (Future<?> probe : probes) probe.get();
					} else {
						for (int port : ports) {
							if (!proceed()) break;
							probe(host, port);
						}
					}
				}
				List<Integer> open = host.openPorts();
				if (!open.isEmpty()) {
					if (!host.responsive) host.responsive = true;
					host.name = name(ip);
					identify(host, open);
				}
			} catch (Exception e) {
				// A stopped scan interrupts its probes; the host keeps what was found.
			} finally {
				host.scanned = true;
				scannedHosts.incrementAndGet();
				if (host.responsive) responsiveHosts.incrementAndGet();
			}
		}

		private boolean reachable(String ip) {
			if (!proceed()) return false;
			try {
				return InetAddress.getByName(ip).isReachable(config.timeoutMs());
			} catch (Exception e) {
				return false;
			}
		}

		private void probe(HostResult host, int port) {
			if (!proceed()) return;
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(host.ip, port), config.timeoutMs());
				host.open(port);
				openPorts.incrementAndGet();
			} catch (Exception closed) {
				// refused, filtered or timed out
			}
			pause(config.waitMs());
		}

		private void pause(int ms) {
			if (ms <= 0) return;
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * Instances first, so a HANA database can take the SID of its own start service.
		 */
		private void identify(HostResult host, List<Integer> open) {
			Map<String, String> sids = new HashMap<>();
			for (int port : open) {
				if (port < 50_000 || port % 100 != 13 || !proceed()) continue;
				Map<String, String> properties = instanceProperties(host.ip, port);
				String nr = properties.getOrDefault("SAPSYSTEM", "");
				if (!nr.matches("[0-9]{2}")) nr = number(port);
				String sid = properties.getOrDefault("SAPSYSTEMNAME", "");
				if (!sid.isEmpty()) sids.put(nr, sid);
				Map<String, String> info = new HashMap<>();
				info.put("id", Integer.toString(port));
				info.put("ip", host.ip);
				info.put("host", host.name.isEmpty() ? host.ip : host.name);
				info.put("sapHost", properties.getOrDefault("SAPLOCALHOST", ""));
				info.put("number", nr);
				info.put("sid", sid);
				info.put("name", properties.getOrDefault("INSTANCE_NAME", ""));
				info.put("features", properties.getOrDefault("Features", ""));
				info.put("version", properties.getOrDefault("SAPVERSIONINFO", ""));
				info.put("type", properties.isEmpty() ? "SAP start service" : "SAP instance");
				info.put("identified", Boolean.toString(!properties.isEmpty()));
				info.put("httpPort", Integer.toString(port));
				info.put("propertiesEndpoint", endpoint(host.ip, port));
				host.add(new Item("instance", Integer.toString(port), info));
				instances.incrementAndGet();
				SRFileLogger.logDaily("autodiscovery", "Instance " + host.ip + ":" + port + " " + sid + " " + nr + " "
						+ info.get("name"));
			}
			for (int port : open) {
				if (port < 30_000 || port >= 40_000 || port % 100 != 15 || !proceed()) continue;
				if (!hana(host.ip, port)) continue;
				String nr = number(port);
				Map<String, String> info = new HashMap<>();
				info.put("id", Integer.toString(port));
				info.put("ip", host.ip);
				info.put("host", host.name.isEmpty() ? host.ip : host.name);
				info.put("number", nr);
				info.put("sid", sids.getOrDefault(nr, ""));
				info.put("name", "");
				info.put("type", "SAP HANA");
				info.put("port", Integer.toString(port));
				host.add(new Item("database", Integer.toString(port), info));
				databases.incrementAndGet();
				SRFileLogger.logDaily("autodiscovery", "SAP HANA " + host.ip + ":" + port + " " + info.get("sid"));
			}
		}

		/**
		 * GetInstanceProperties of a start service as name -> value; empty when it does not answer
		 * as one.
		 */
		private Map<String, String> instanceProperties(String ip, int port) {
			Map<String, String> properties = new HashMap<>();
			String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope "
					+ "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
					+ "<ns1:GetInstanceProperties xmlns:ns1=\"urn:SAPControl\"></ns1:GetInstanceProperties>"
					+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
			try {
				HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint(ip, port)))
						.timeout(Duration.ofMillis(config.metadataTimeoutMs()))
						.header("Content-Type", "text/xml; charset=UTF-8")
						.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
				HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
				if (response.statusCode() != 200 || response.body().length > 1_000_000) return properties;
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				factory.setExpandEntityReferences(false);
				Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body()));
				NodeList items = document.getElementsByTagName("item");
				for (int i = 0; i < items.getLength(); i++) {
					String name = child((Element) items.item(i), "property");
					if (!name.isEmpty()) properties.putIfAbsent(name, child((Element) items.item(i), "value"));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// not a start service, or no answer in time
			}
			return properties;
		}

		/**
		 * Sends the HANA SQL initialization request; a HANA server answers with its 8-byte
		 * protocol version.
		 */
		private boolean hana(String ip, int port) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(ip, port), config.timeoutMs());
				socket.setSoTimeout(config.metadataTimeoutMs());
				OutputStream out = socket.getOutputStream();
				out.write(HANA_INIT);
				out.flush();
				InputStream in = socket.getInputStream();
				byte[] reply = new byte[8];
				int read = 0;
				while (read < reply.length) {
					int n = in.read(reply, read, reply.length - read);
					if (n < 0) return false;
					read += n;
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		private String name(String ip) {
			try {
				String name = InetAddress.getByName(ip).getCanonicalHostName();
				return name.equals(ip) ? "" : name;
			} catch (Exception e) {
				return "";
			}
		}

		synchronized Map<String, Object> status() {
			Map<String, Object> value = new LinkedHashMap<>();
			value.put("runId", id);
			value.put("state", state);
			value.put("error", error);
			value.put("speed", config.speed());
			value.put("workers", config.workers());
			value.put("targets", config.targets());
			value.put("hostsTotal", targets.count);
			value.put("hostsScanned", scannedHosts.get());
			value.put("progress", targets.count == 0 ? 100 : scannedHosts.get() * 100 / targets.count);
			value.put("responsive", responsiveHosts.get());
			value.put("openPorts", openPorts.get());
			value.put("instances", instances.get());
			value.put("databases", databases.get());
			value.put("startedAt", started);
			value.put("finishedAt", finished);
			value.put("elapsedMs", (finished == 0 ? System.currentTimeMillis() : finished) - started);
			return value;
		}
	}

	/** Text of the child element with this local name, "" when absent. */
	private static String child(Element item, String name) {
		for (Node node = item.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			String tag = node.getNodeName();
			if (tag.substring(tag.indexOf(':') + 1).equals(name)) return node.getTextContent().trim();
		}
		return "";
	}

	/** Start service SOAP endpoint; the path is the one SAPWSClient uses for instances. */
	private static String endpoint(String ip, int port) {
		return "http://" + ip + ":" + port + "/SAPHostAgent";
	}
}
