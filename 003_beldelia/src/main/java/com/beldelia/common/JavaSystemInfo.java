/*
 * Gathers facts into one flat SRJson object in a fixed order: host name and addresses, system
 * properties, JVM process figures, Runtime heap numbers, then OSHI operating system and hardware
 * data. get() is the only entry point. Each helper absorbs its own failure, so an answer is always
 * produced, with "" or an empty list in place of what could not be read. The OSHI SystemInfo is
 * built once and shared by all callers through a synchronized lazy getter.
 */
package com.beldelia.common;

import com.beldelia.common.srjson.SRJson;

import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OperatingSystem;

/**
 * JVM, operating system and network facts of the machine the server runs on, as JSON. The
 * "systeminfo" API shows them, and "addprobe" uses them to tell a probe where the server is.
 */
public class JavaSystemInfo {

	private static SystemInfo systemInfo;

	public String get() {
		SRJson json = new SRJson();
		Runtime rt = Runtime.getRuntime();

		json.add("hostname", hostName());
		List<String> ips = ipAddresses();
		// ip is the first address in interface order, or "" when none qualifies; ips joins all of
		// them with commas, so it is "" in that case too.
		json.add("ip", ips.isEmpty() ? "" : ips.get(0));
		json.add("ips", String.join(",", ips));

		json.add("os.name", System.getProperty("os.name", ""));
		json.add("os.version", System.getProperty("os.version", ""));
		json.add("os.arch", System.getProperty("os.arch", ""));
		json.add("user.name", System.getProperty("user.name", ""));
		json.add("user.dir", System.getProperty("user.dir", ""));
		json.add("timezone", java.util.TimeZone.getDefault().getID());

		json.add("java.version", System.getProperty("java.version", ""));
		json.add("java.vendor", System.getProperty("java.vendor", ""));
		json.add("java.vm", System.getProperty("java.vm.name", ""));
		json.add("java.home", System.getProperty("java.home", ""));
		json.add("pid", ProcessHandle.current().pid());
		json.add("uptime", ManagementFactory.getRuntimeMXBean().getUptime());

		json.add("processors", rt.availableProcessors());
		json.add("heap.max", rt.maxMemory());
		json.add("heap.total", rt.totalMemory());
		json.add("heap.free", rt.freeMemory());
		// Used heap is the part the JVM has reserved minus its free part. For example, total 256
		// MB and free 100 MB give 156 MB; heap.max can be larger than total.
		json.add("heap.used", rt.totalMemory() - rt.freeMemory());

		try {
			SystemInfo si = systemInfo();
			OperatingSystem os = si.getOperatingSystem();
			GlobalMemory memory = si.getHardware().getMemory();
			json.add("os.family", os.getFamily());
			json.add("os.description", os.toString());
			json.add("os.bitness", os.getBitness());
			// getSystemBootTime is in seconds since the epoch; multiplying by 1000 gives
			// milliseconds, like the other times.
			json.add("os.boottime", os.getSystemBootTime() * 1000);
			json.add("cpu.name", si.getHardware().getProcessor().getProcessorIdentifier().getName());
			json.add("memory.total", memory.getTotal());
			json.add("memory.available", memory.getAvailable());
		} catch (Throwable e) {
			// OSHI may not support the platform; the JVM facts above still go out.
			json.add("oshierror", String.valueOf(e.getMessage()));
		}

		return json.toString();
	}

	/**
	 * Synchronized so that two concurrent first calls cannot both build a SystemInfo.
	 */
	private static synchronized SystemInfo systemInfo() {
		if (systemInfo == null) systemInfo = new SystemInfo();
		return systemInfo;
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// Used when the local host name cannot be resolved. COMPUTERNAME is set on Windows;
			// elsewhere it is usually absent, which gives "".
			String name = System.getenv("COMPUTERNAME");
			return name == null ? "" : name;
		}
	}

	/** IPv4 addresses of the interfaces that are up, without loopback ones. */
	private static List<String> ipAddresses() {
		List<String> ips = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					// The isLoopbackAddress test also drops a loopback address bound to a
					// non-loopback interface.
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) ips.add(a.getHostAddress());
				}
			}
		} catch (Exception e) {
			// no interface list: answer without addresses
		}
		return ips;
	}
}
