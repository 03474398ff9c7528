// Part of the stand-in for the probe agent, a host program outside this tree (see ProbeStandIn).
package com.beldelia.stubs.probe;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.software.os.ApplicationInfo;
import oshi.software.os.InternetProtocolStats.IPConnection;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OSService;
import oshi.software.os.OperatingSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The probe stand-in's answers to the server's commands (see ProbeStandIn), read from this
 * machine through OSHI. Commands for data this machine has not (the Windows task scheduler) are
 * answered with an error, as is every command that fails.
 */
class ProbeAnswers {
	static final ObjectMapper MAPPER = new ObjectMapper();
	private static final SystemInfo SYSTEM = new SystemInfo();
	private static final OperatingSystem OS = SYSTEM.getOperatingSystem();
	private static final CentralProcessor CPU = SYSTEM.getHardware().getProcessor();

	private final String sapws;
	/** services watched by "services|{op:setalarm}": name -> alarm flag */
	private final Map<String, Boolean> alarms = new ConcurrentHashMap<>();
	/** the stand-in's own log, read by "application|{op:logs}" */
	private final ConcurrentLinkedDeque<ObjectNode> logs = new ConcurrentLinkedDeque<>();
	private final AtomicLong logId = new AtomicLong();

	ProbeAnswers(String sapws) {
		this.sapws = sapws;
	}

	String answer(String message) {
		int bar = message.indexOf('|');
		String command = bar < 0 ? message : message.substring(0, bar);
		String argument = bar < 0 ? "" : message.substring(bar + 1);
		log(false, "Command: " + command);
		try {
			switch(command) {
				case "settings":
				case "itemsettings":
					// the stand-in collects on the server's demand only: it checks the values and keeps none
					MAPPER.readTree(argument);
					return success();
				case "hardwareinfo": return hardwareInfo();
				case "info": return info();
				case "cores": return cores();
				case "stores": return stores();
				case "processinfo": return processes();
				case "processdetails": return processDetails(Integer.parseInt(argument.trim()));
				case "programs": return programs();
				case "services": return argument.isEmpty() ? services() : setAlarms(MAPPER.readTree(argument));
				case "alerts": return alerts();
				case "connections": return connections();
				case "filebrowser": return files(MAPPER.readTree(argument).path("path").asText());
				case "eventviewer": return events(MAPPER.readTree(argument));
				case "application": return logs(MAPPER.readTree(argument));
				case "pipe": return pipe(argument);
				case "r3trans": return r3trans();
				case "update":
					return error("The probe stand-in does not replace its own program");
				case "scheduledtasks":
					return error("No task scheduler event log on this host (" + OS.getFamily() + ")");
			}
			log(true, "Unknown command: " + command);
			return error("Unknown command: " + command);
		}
		catch(Exception e) {
			log(true, command + ": " + e);
			return error(command + ": " + e.getMessage());
		}
	}

	static String osText() {
		return OS.toString();
	}

	/** The hypervisor's name when the CPU runs under one, else blank (a physical machine). */
	static String virtualMachine() {
		boolean flag = CPU.getFeatureFlags().stream().anyMatch(line -> Arrays.asList(line.split("\\s+")).contains("hypervisor"));
		String model = hardware().replace("unknown", "").trim();
		return flag ? (model.isEmpty() ? "hypervisor" : model) : "";
	}

	private static String hardware() {
		return SYSTEM.getHardware().getComputerSystem().getManufacturer() + " " + SYSTEM.getHardware().getComputerSystem().getModel();
	}

	private String hardwareInfo() {
		ObjectNode json = MAPPER.createObjectNode();
		OperatingSystem.OSVersionInfo version = OS.getVersionInfo();
		json.put("os.all", OS.toString());
		json.put("os.family", OS.getFamily());
		json.put("os.manufacturer", OS.getManufacturer());
		json.put("os.bitness", "" + OS.getBitness());
		json.put("os.version", "" + version.getVersion());
		json.put("os.version.build", "" + version.getBuildNumber());
		json.put("os.version.codename", "" + version.getCodeName());
		json.put("os.version.version", version.toString());
		json.put("os.elevated", "" + OS.isElevated());
		json.put("cpu.identifier.name", CPU.getProcessorIdentifier().getName());
		json.put("cpu.physical.processor.count", "" + CPU.getPhysicalPackageCount());
		json.put("cpu.logical.processor.count", CPU.getLogicalProcessorCount());
		json.put("hardware.type", hardware());
		json.put("os.system.boot.time", "" + OS.getSystemBootTime());
		json.put("os.system.uptime", "" + OS.getSystemUptime());
		json.put("vm", virtualMachine());
		return json.toString();
	}

	private String info() {
		GlobalMemory memory = SYSTEM.getHardware().getMemory();
		ObjectNode json = MAPPER.createObjectNode();
		json.put("cpu", CPU.getSystemCpuLoad(1000) * 100);
		json.put("mt", memory.getTotal());
		json.put("mf", memory.getAvailable());
		json.put("st", memory.getVirtualMemory().getSwapTotal());
		json.put("sf", memory.getVirtualMemory().getSwapTotal() - memory.getVirtualMemory().getSwapUsed());
		json.put("vt", memory.getVirtualMemory().getVirtualMax());
		json.put("vf", memory.getVirtualMemory().getVirtualMax() - memory.getVirtualMemory().getVirtualInUse());
		json.put("bt", OS.getSystemBootTime());
		json.put("ut", OS.getSystemUptime());
		return json.toString();
	}

	private String cores() {
		ObjectNode json = MAPPER.createObjectNode();
		json.put("source", "probe");
		ArrayNode cores = json.putArray("cores");
		for(double load : CPU.getProcessorCpuLoad(1000)) cores.add((int) Math.round(load * 100));
		return json.toString();
	}

	private String stores() {
		ObjectNode json = MAPPER.createObjectNode();
		ArrayNode disks = json.putArray("disks");
		for(HWDiskStore disk : SYSTEM.getHardware().getDiskStores()) {
			ObjectNode node = disks.addObject();
			node.put("nm", disk.getName());
			node.put("hash", Integer.toHexString((disk.getName() + "_" + disk.getSerial()).hashCode()));
			node.put("sz", disk.getSize());
			node.put("md", disk.getModel());
			node.put("sr", disk.getSerial());
			node.put("ql", disk.getCurrentQueueLength());
			node.put("rb", disk.getReadBytes());
			node.put("rd", disk.getReads());
			node.put("wr", disk.getWrites());
			node.put("wb", disk.getWriteBytes());
		}
		ArrayNode stores = json.putArray("stores");
		for(OSFileStore store : OS.getFileSystem().getFileStores(true)) {
			ObjectNode node = stores.addObject();
			node.put("name", store.getName());
			node.put("label", store.getLabel());
			node.put("description", store.getDescription());
			node.put("UUID", store.getUUID());
			node.put("mount.point", store.getMount());
			node.put("file.system", store.getType());
			node.put("total", store.getTotalSpace());
			node.put("free", store.getUsableSpace());
			node.put("logical.volume", store.getLogicalVolume());
			node.put("volume", store.getVolume());
			node.put("w", Arrays.asList(store.getOptions().split(",")).contains("rw"));
		}
		return json.toString();
	}

	private String processes() {
		ObjectNode json = MAPPER.createObjectNode();
		ArrayNode list = json.putArray("processes");
		for(OSProcess process : OS.getProcesses()) {
			ObjectNode node = list.addObject();
			node.put("id", process.getProcessID());
			node.put("n", process.getName());
			node.put("pid", process.getParentProcessID());
			node.put("m", process.getResidentSetSize());
			node.put("v", process.getVirtualSize());
			node.put("s", process.getState().name());
			node.put("tc", process.getThreadCount());
			node.put("u", process.getUser());
			node.put("cpu", process.getProcessCpuLoadCumulative() * 100);
			node.put("ut", process.getUpTime());
		}
		return json.toString();
	}

	private String processDetails(int pid) {
		OSProcess process = OS.getProcess(pid);
		if(process == null) return error("No such process: " + pid);
		ObjectNode json = MAPPER.createObjectNode();
		json.put("id", pid);
		json.put("n", process.getName());
		json.put("path", process.getPath());
		json.put("cmd", process.getCommandLine());
		json.put("cwd", process.getCurrentWorkingDirectory());
		json.put("u", process.getUser());
		json.put("g", process.getGroup());
		json.put("s", process.getState().name());
		json.put("pid", process.getParentProcessID());
		json.put("tc", process.getThreadCount());
		json.put("prio", process.getPriority());
		json.put("m", process.getResidentSetSize());
		json.put("v", process.getVirtualSize());
		json.put("cpu", process.getProcessCpuLoadCumulative() * 100);
		json.put("st", process.getStartTime());
		json.put("ut", process.getUpTime());
		json.put("br", process.getBytesRead());
		json.put("bw", process.getBytesWritten());
		json.put("of", process.getOpenFiles());
		return json.toString();
	}

	private String programs() {
		TreeSet<String> names = new TreeSet<>();
		for(ApplicationInfo app : OS.getInstalledApplications()) names.add(app.getName());
		ObjectNode json = MAPPER.createObjectNode();
		ArrayNode apps = json.putArray("apps");
		names.forEach(apps::add);
		return json.toString();
	}

	private String services() {
		ObjectNode json = MAPPER.createObjectNode();
		ArrayNode list = json.putArray("services");
		for(OSService service : OS.getServices()) {
			ObjectNode node = list.addObject();
			node.put("nm", service.getName());
			node.put("st", service.getState() == OSService.State.RUNNING ? "Running" : service.getState().name());
			node.put("pid", service.getProcessID());
			OSProcess process = service.getProcessID() > 0 ? OS.getProcess(service.getProcessID()) : null;
			node.put("pn", process == null ? "" : process.getName());
		}
		return json.toString();
	}

	private String setAlarms(JsonNode json) {
		alarms.clear();
		for(JsonNode service : json.path("services")) alarms.put(service.path("nm").asText(), service.path("ca").asInt() == 1);
		return success();
	}

	/** An alert (code 13, service stopped) for each service watched with an alarm that is not running. */
	private String alerts() {
		ObjectNode json = MAPPER.createObjectNode();
		ArrayNode list = json.putArray("alerts");
		if(alarms.containsValue(true)) {
			for(OSService service : OS.getServices()) {
				if(!alarms.getOrDefault(service.getName(), false) || service.getState() == OSService.State.RUNNING) continue;
				ObjectNode node = list.addObject();
				node.put("c", 13);
				node.put("h", "service_" + service.getName());
				node.put("lad", 0);
				node.put("m", "Service " + service.getName() + " is not running");
				node.put("d", "State: " + service.getState());
			}
		}
		return json.toString();
	}

	private String connections() throws Exception {
		ObjectNode json = MAPPER.createObjectNode();
		ArrayNode list = json.putArray("connections");
		for(IPConnection connection : OS.getInternetProtocolStats().getConnections()) {
			ObjectNode node = list.addObject();
			node.put("t", connection.getType());
			node.put("la", address(connection.getLocalAddress()));
			node.put("lp", connection.getLocalPort());
			node.put("ra", address(connection.getForeignAddress()));
			node.put("rp", connection.getForeignPort());
			node.put("st", connection.getState().name());
			node.put("pid", connection.getowningProcessId());
		}
		return json.toString();
	}

	private static String address(byte[] bytes) throws Exception {
		return bytes.length == 0 ? "*" : InetAddress.getByAddress(bytes).getHostAddress();
	}

	private String files(String path) {
		File directory = new File(path);
		File[] entries = directory.listFiles();
		if(entries == null) return error("Not a readable directory: " + path);
		Arrays.sort(entries);
		ObjectNode json = MAPPER.createObjectNode();
		json.put("path", directory.getAbsolutePath());
		ArrayNode list = json.putArray("files");
		for(File file : entries) {
			ObjectNode node = list.addObject();
			node.put("nm", file.getName());
			node.put("dir", file.isDirectory());
			node.put("sz", file.length());
			node.put("mt", file.lastModified());
			node.put("h", file.isHidden());
		}
		return json.toString();
	}

	/**
	 * This machine's event log is the system journal: "System" the system's, "Application" the
	 * users'. Entries newer first; rid is the entry's time in microseconds, and "start" reads the
	 * entries before that record.
	 */
	private String events(JsonNode request) throws Exception {
		String log = request.path("log").asText("System");
		List<String> command = new ArrayList<>(List.of("journalctl", "--no-pager", "-o", "json", "-r", "-n", "" + request.path("limit").asInt(100)));
		if(log.equals("System")) command.add("--system");
		else if(log.equals("Application")) command.add("--user");
		else return error("No such event log: " + log);
		long start = request.path("start").asLong();
		if(start > 0) command.add("--until=@" + (start - 1) / 1000000 + "." + String.format("%06d", (start - 1) % 1000000));
		Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
		ObjectNode json = MAPPER.createObjectNode();
		json.put("log", log);
		ArrayNode list = json.putArray("events");
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			for(String line; (line = reader.readLine()) != null; ) {
				JsonNode entry = MAPPER.readTree(line);
				ObjectNode node = list.addObject();
				node.put("rid", entry.path("__REALTIME_TIMESTAMP").asLong());
				node.put("tm", entry.path("__REALTIME_TIMESTAMP").asLong() / 1000);
				node.put("lvl", entry.path("PRIORITY").asInt(6));
				node.put("src", entry.path("SYSLOG_IDENTIFIER").asText(entry.path("_COMM").asText()));
				node.put("msg", entry.path("MESSAGE").asText());
			}
		}
		if(process.waitFor() != 0)
			return error("journalctl: " + new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim());
		return json.toString();
	}

	/**
	 * The stand-in's own log, newest first: "start" 0 reads the newest, else direction 0 the
	 * entries before that id and 1 those after it; "type" 0 means all.
	 */
	private String logs(JsonNode request) {
		long start = request.path("start").asLong();
		int limit = request.path("limit").asInt(100), type = request.path("type").asInt(), direction = request.path("direction").asInt();
		ObjectNode json = MAPPER.createObjectNode();
		ArrayNode list = json.putArray("logs");
		for(var it = logs.descendingIterator(); it.hasNext() && list.size() < (limit < 1 ? 100 : limit); ) {
			ObjectNode entry = it.next();
			long id = entry.path("id").asLong();
			if(start > 0 && (direction == 0 ? id >= start : id <= start)) continue;
			if(type > 0 && entry.path("t").asInt() != type) continue;
			list.add(entry);
		}
		return json.toString();
	}

	/** type "t": 1 information, 2 error */
	void log(boolean error, String text) {
		ObjectNode entry = MAPPER.createObjectNode();
		entry.put("id", logId.incrementAndGet());
		entry.put("tm", System.currentTimeMillis());
		entry.put("t", error ? 2 : 1);
		entry.put("m", text);
		logs.add(entry);
		if(logs.size() > 1000) logs.poll();
	}

	/**
	 * pipe|nr;xml: a probe hands the SOAP request to the SAP start service on its own host; here
	 * that is the SAP web-service stand-in at --sapws, told the instance number by ?nr=. Failures
	 * are texts starting "Error".
	 */
	private String pipe(String argument) {
		int semicolon = argument.indexOf(';');
		String nr = argument.substring(0, Math.max(semicolon, 0));
		String xml = argument.substring(semicolon + 1);
		if(sapws == null || sapws.isBlank()) return "Error - no SAP web service on this host";
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) new URL(sapws + "/SAPHostAgent?nr=" + nr).openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setConnectTimeout(30000);
			http.setReadTimeout(30000);
			http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			http.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
			int code = http.getResponseCode();
			var body = code < 400 ? http.getInputStream() : http.getErrorStream();
			String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
			// a SOAP fault comes with code 500 and is the answer itself
			if(code != 200 && !text.contains("Envelope")) return "Error - HTTP " + code + " " + text;
			return text;
		}
		catch(Exception e) {
			log(true, "pipe: " + e);
			return "Error - " + e;
		}
		finally {
			if(http != null) http.disconnect();
		}
	}

	/** Runs SAP's R3trans -d as a probe does; on a host without it, the failure is the result. */
	private String r3trans() {
		long start = System.currentTimeMillis();
		ObjectNode json = MAPPER.createObjectNode();
		try {
			Process process = new ProcessBuilder("R3trans", "-d").redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			json.put("ok", process.waitFor() == 0);
			json.put("result", output);
		}
		catch(Exception e) {
			json.put("ok", false);
			json.put("result", e.getMessage());
		}
		json.put("duration", System.currentTimeMillis() - start);
		return json.toString();
	}

	static String success() {
		return "{\"success\":true}";
	}

	static String error(String text) {
		ObjectNode json = MAPPER.createObjectNode();
		json.put("success", false);
		json.put("error", text);
		return json.toString();
	}
}
