/*
 * Keeps two maps of services by name, so the probe's list and the configured checks refer to one
 * object per name. getOrCreate() and addServiceToCheck() are synchronized, so this sharing holds
 * when both run at once. list() and checks() return the live maps.
 */
package com.beldelia.common.host;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Services of a host by name: all reported by the probe (list) and those with alarm or
 * auto-restart settings (checks). A service in both maps is the same object.
 */
public class SRServiceList {

	private final ConcurrentHashMap<String, SRService> list = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, SRService> checks = new ConcurrentHashMap<>();

	public ConcurrentHashMap<String, SRService> list() {
		return list;
	}

	public ConcurrentHashMap<String, SRService> checks() {
		return checks;
	}

	public SRService get(String name) {
		return list.get(name);
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	/**
	 * The listed service of that name; a new one (taking a checked service of that name, if
	 * any) is listed first.
	 */
	public synchronized SRService getOrCreate(String name) {
		SRService service = list.get(name);
		if (service != null) return service;
		// Reusing a checked service keeps its createAlarm and autoStart settings on the listed
		// one.
		service = checks.get(name);
		if (service == null) service = new SRService(name);
		list.put(name, service);
		return service;
	}

	/**
	 * Stores the service's settings as checked. When a listed service of that name is another
	 * object, the settings are copied onto it and it is stored instead.
	 */
	public synchronized void addServiceToCheck(SRService service) {
		SRService listed = list.get(service.name);
		// Copying onto the listed object keeps the probe state it already holds and makes both
		// maps point to that one object.
		if (listed != null && listed != service) {
			listed.createAlarm = service.createAlarm;
			listed.autoStart = service.autoStart;
			service = listed;
		}
		// When nothing is listed yet, the given object is stored, and a later getOrCreate() lists
		// that same object.
		checks.put(service.name, service);
	}
}
