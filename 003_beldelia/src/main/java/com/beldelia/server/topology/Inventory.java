package com.beldelia.server.topology;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.SRDisk;
import com.beldelia.common.host.SRFileStore;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProgramFilters;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Combines registered hosts with discovered addresses that are not registered, plus the subnets to
 * scan. A subnet value of true marks the locally detected subnet; false marks one stored in
 * sr_subnets.
 */
public class Inventory {

	public ConcurrentHashMap<String, InventoryItem> items;
	private ProgramFilters filters;
	private Manager manager;
	private ConcurrentHashMap<String, Boolean> subnets;
	private InventoryUpdater updater;

	public Inventory(Manager manager) {
		subnets = new ConcurrentHashMap<String, Boolean>();
		filters = new ProgramFilters();
		this.manager = manager;
		// The local subnet is added first. A stored subnet with the same prefix then overwrites
		// its flag with false, which makes it removable.
		findLocalSubnet();
		readSubnets();
		items = new ConcurrentHashMap<String, InventoryItem>();
		updater = new InventoryUpdater(this);
	}

	public void addItem(InventoryItem item) {
		// Addresses that already belong to a registered host are ignored. There is one item per
		// ip, and a later item replaces an earlier one.
		Host host = manager.hosts.getByIp(item.ip);

		if (host != null)
			return;

		items.put(item.ip, item);
	}
	
	public void dispose()
	{
		updater.dispose();
	}

	public String list() {

		SRJson json = new SRJson();
		SRJsonNode hostsS = json.addArray("hosts");
		long now = System.currentTimeMillis();

		for (Host host : manager.hosts.list(true)) {
			SRJsonNode node = new SRJsonNode();

			node.add("id", "h" + host.id);
			node.add("nm", host.name);
			node.add("ip", host.ip);
			node.add("al", host.alias);
			node.add("mc", host.machine);
			node.add("os", host.osName());
			node.add("pv", host.probeVersion());
			node.add("rc", host.reachable());
			// Here "la" is elapsed milliseconds, not a timestamp.
			node.add("la", now - host.lastActivity);
			node.add("app", host.programs().size() > 0 ? 1 : 0); //1 if the host has a program list

			ArrayList<SRFileStore> stores = host.storesSorted();
			SRJsonNode storesS = node.addArray("stores");

			for (SRFileStore fstore : stores) {
				SRJsonNode store = new SRJsonNode();
				store.add("nm", fstore.name);
				store.add("sz", fstore.size);
				store.add("fr", fstore.free);
				store.add("fs", fstore.fileSystem);
				store.add("lb", fstore.label);
				store.add("ds", fstore.description);
				store.add("mp", fstore.mountPoint);
				storesS.addToArray(store);
			}

			ConcurrentHashMap<String, SRDisk> disks = host.disks();
			SRJsonNode disksS = node.addArray("disks");

			for (var ent : disks.entrySet()) {
				SRDisk sdisk = ent.getValue();

				// Volume groups and CD-ROM drives are not listed as disks.
				if (sdisk.model.equals("Logical Volume Group"))
					continue;
				if (sdisk.model.contains("CD-ROM"))
					continue;

				String model = sdisk.model.replace("(Standard disk drives)", "");
				SRJsonNode disk = new SRJsonNode();
				disk.add("nm", sdisk.name);
				disk.add("sz", sdisk.size);
				disk.add("md", model);
				disksS.addToArray(disk);
			}

			CPUMemory cpu = host.getCPU();

			node.add("mep", cpu.memoryTotal);
			node.add("mes", cpu.swapTotal);
			// Averages are truncated to int.
			node.add("mepa", (int) cpu.memoryAverage());
			node.add("mesa", (int) cpu.swapAverage());
			node.add("cpua", (int) cpu.average5Min());

			node.add("os.all", host.getProperty("os.all"));
			node.add("cpu", host.getProperty("cpu.identifier.name"));
			node.add("cpc", host.getProperty("cpu.physical.processor.count"));
			node.add("hw", host.getProperty("hardware.type"));
			node.add("tmb", host.getProperty("os.system.boot.time"));
			node.add("tmu", host.getProperty("os.system.uptime"));

			hostsS.addToArray(node);

			// Hosts' applications
			SRJsonNode appsS = node.addArray("apps");
			for (var ent : host.apps().entrySet()) {
				String appName = ent.getKey();
				appsS.addToArray(new SRJsonNode(appName));
			}

			// Hosts' program list
			SRJsonNode programsS = node.addArray("programs");
			for (var ent : host.programs().entrySet()) {
				String program = ent.getKey();
				programsS.addToArray(new SRJsonNode(program));
			}
		}

		// discovered items that are not registered hosts
		int itemIndex = 0;
		for (var ent : items.entrySet()) {
			InventoryItem item = ent.getValue();
			SRJsonNode node = new SRJsonNode();
			node.add("id", "i" + itemIndex);
			node.add("ip", item.ip);
			node.add("nm", item.name);
			node.add("al", "");
			node.add("la", now - item.pingTime);
			node.addArray("disks");
			hostsS.addToArray(node);

			itemIndex++;
		}

		// subnets
		SRJsonNode subnetsS = json.addArray("subnets");
		for (var ent : subnets.entrySet()) {
			String subnet = ent.getKey();
			subnetsS.addToArray(new SRJsonNode(subnet));
		}

		// Any exception is ignored; the two keys are then left out.
		try {
			json.add("lastscantime", updater.lastScanTime);
			json.add("lastscannedip", updater.lastScannedIP);
		} catch (Exception ex) {
		}

		return json.toString();
	}

	public void findLocalSubnet() {

		String localIPv4 = Data.localSubnet == null ? "" : Data.localSubnet;

		if (Data.localSubnet == null) try {
			localIPv4 = InetAddress.getLocalHost().getHostAddress();
			final DatagramSocket socket = new DatagramSocket();
			// Connecting a UDP socket sends no packet. It only makes the OS pick the local address
			// of the outgoing route, which replaces the getLocalHost value.
			socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
			localIPv4 = socket.getLocalAddress().getHostAddress();
			socket.close();
		} catch (Exception ex) {
		}

		if (localIPv4 != null && !localIPv4.isEmpty()) {
			String[] spl = localIPv4.split("\\.");
			if (spl.length > 2) {
				localIPv4 = spl[0] + "." + spl[1] + "." + spl[2];
			}
		}

		if (localIPv4.isEmpty())
			return;

		subnets.put(localIPv4, true);
	}

	public ConcurrentHashMap<String, Boolean> subnets() {
		return subnets;
	}

	public CallResult addSubnet(String subnet) {

		// Duplicates are rejected. A new subnet is marked false (stored), and then the scanner
		// restarts.
		if (subnets.containsKey(subnet))
			return CallResult.error("This subnet already exists");

		SRQuery query = new SRQuery("insert into sr_subnets(ip) values(?)", subnet);
		manager.database.queue(query);

		subnets.put(subnet, false);

		refresh();

		return CallResult.success();
	}

	/**
	 * Errors from restarting the updater are swallowed.
	 */
	public void refresh() {
		try {
			updater.restart();
		} catch (Exception ex) {
		}
	}

	public CallResult removeSubnet(String subnet) {

		SRQuery query = new SRQuery("delete from sr_subnets where ip=?", subnet);
		manager.database.queue(query);
		// Only stored (false) subnets leave the map. The locally detected one stays in memory even
		// though its row delete is queued. Success is returned even for an unknown subnet.
		if (Boolean.FALSE.equals(subnets.get(subnet)))
			subnets.remove(subnet);

		return CallResult.success();
	}

	/**
	 * Returns false after logging a query error.
	 */
	private boolean readSubnets() {
		GenericTable table = manager.database.getData("select id,ip from sr_subnets");
		if (table.error)
			return Debugger.error(table.errorMessage);

		while (table.next()) {
			String subnet = table.getString("ip");
			subnets.put(subnet, false);
		}

		return true;
	}

	public ProgramFilters filters() {
		return filters;
	}
}
