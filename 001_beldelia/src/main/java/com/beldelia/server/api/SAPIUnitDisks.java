/*
 * Builds one JSON reply for the host in "id" with two arrays: "stores" holds the file stores from
 * host.stores(), and "disks" holds the disks from host.disks(). The reply ends with the info,
 * warning, critical and fatal levels of the AS_Disk setting. readProbeDisks is called between the
 * two loops, so it can change the disks array but not the stores already written.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.SRDisk;
import com.beldelia.common.host.SRFileStore;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;

import java.util.Map;

public class SAPIUnitDisks {
	private RequestContainer api;
	
	// Public
	public SAPIUnitDisks(RequestContainer api) {
		this.api = api;
	}
	
	
	public String get() {
		Integer unitId	= Web.getParameterInteger(this.api.request, "id");
		Host unit	= this.api.manager.hosts.get(unitId);
		if(unit == null) return JsonUtils.error("Incorrect host");
		SRJson root	= new SRJson();
		SRJsonNode stores= root.addArray("stores");
		SRJsonNode disks= root.addArray("disks");
		for(Map.Entry<String, SRFileStore> entry : unit.stores().entrySet()) {
			SRFileStore dsk	= entry.getValue();
			SRJsonNode disk	= new SRJsonNode();
			disk.add("name", dsk.name);
			disk.add("size", dsk.size);
			// Used space is size minus free: size 1000 with free 250 gives 750.
			disk.add("used", dsk.size - dsk.free);
			disk.add("UUID", dsk.UUID);
			disk.add("desc", dsk.description);
			disk.add("mp", dsk.mountPoint);
			disk.add("fs", dsk.fileSystem);
			disk.add("label", dsk.label);
			disk.add("v", dsk.volume);
			disk.add("lv", dsk.logicalVolume);
			disk.add("probe", dsk.fromProbe);
			disk.add("w", dsk.writable);			
			stores.addToArray(disk);
		}
		// Read the disks reported by the probe; failures are ignored
		try {
			unit.readProbeDisks();
		} catch (Exception ex) {}
		// Each disk node uses short keys. The hash, serial, model, queue length, and the read and
		// write counts and bytes are copied as stored.
		for(Map.Entry<String, SRDisk> entry : unit.disks().entrySet()) {
			SRDisk dsk	= entry.getValue();
			SRJsonNode disk	= new SRJsonNode();
			disk.add("hash", dsk.hash);
			disk.add("nm", dsk.name);
			disk.add("sz", dsk.size);
			disk.add("sr", dsk.serial);
			disk.add("md", dsk.model);
			disk.add("ql", dsk.queueLength);
			disk.add("rd", dsk.reads);
			disk.add("wr", dsk.writes);
			disk.add("rb", dsk.readBytes);
			disk.add("wb", dsk.writeBytes);
			disks.addToArray(disk);
		}
		root.add("info"	, Data.AS_Disk.info);
		root.add("warning"	, Data.AS_Disk.warning);
		root.add("critical"	, Data.AS_Disk.critical);
		root.add("fatal"	, Data.AS_Disk.fatal);
		return root.toString();
	}
}
