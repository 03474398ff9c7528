/*
 * Answers ABAP instance dashboard requests chosen by the op parameter. One operation returns the
 * work-process table history from a start time. The other returns a snapshot: instance and system
 * names, host CPU and memory figures with their CPU and memory alert thresholds, and work-process
 * counts per type. Both look up the instance by id and return an error JSON when it is unknown.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.Host;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.Instance;

public class SAPISAPDashboard {
	private RequestContainer api;

	public SAPISAPDashboard(RequestContainer api){
		this.api = api;
	}

	public String get() {

		String op = Web.getParameterString(api.request,"op");

		switch (op) {
		case "wptablestats":
			return abapWPTableStats();
		case "abapdashboard":
			return abapDashboard();
		default:
			return JsonUtils.error("Incorrect parameter");
		}
	}

	private String abapWPTableStats() {
		int iid = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect parameter");

		// The start value goes to history unchanged, and the history string is returned as the
		// whole reply.
		long start = Web.getParameterLong(api.request,"start");
		return instance.wpTable().history(start);
	}

	private String abapDashboard() {
		int iid = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect parameter");

		Host host = instance.host();
		// Every CPU and memory figure below comes from this one CPUMemory object, so the values in
		// a reply belong together.
		CPUMemory cpu = host.getCPU();

		SRJson json = new SRJson();
		json.add("i.name", instance.name);
		json.add("i.system", instance.systemName());

		// alert setting ids: 10 = CPU, 11 = memory
		AlertSetting cpuAlert = AlertSettings.get(host, 10);
		AlertSetting memoryAlert = AlertSettings.get(host, 11);

		json.add("cpu.percentage", cpu.cpuLoad);
		json.add("cpu.warning", cpuAlert.warning);
		json.add("cpu.critical", cpuAlert.critical);
		json.add("cpu.fatal", cpuAlert.fatal);

		json.add("memory.percentage", cpu.memoryPercentage);
		json.add("memory.average", cpu.memoryAverage());
		json.add("memory.total", cpu.memoryTotal);
		json.add("memory.available", cpu.memoryFree);
		// Used memory is derived rather than stored. For example, a total of 16000 with 4000 free
		// reports 12000 used.
		json.add("memory.used", cpu.memoryTotal-cpu.memoryFree);
		json.add("memory.warning", memoryAlert.warning);
		json.add("memory.critical", memoryAlert.critical);
		json.add("memory.fatal", memoryAlert.fatal);

		// work process counts keyed by process type
		json.add("wpcs.ukn", instance.wpTable().counts.getOrDefault(0,0));
		// Types with no entry default to 0, so all seven wpcs keys are always present in the
		// reply.
		json.add("wpcs.dia", instance.wpTable().counts.getOrDefault(1,0));
		json.add("wpcs.btc", instance.wpTable().counts.getOrDefault(2,0));
		json.add("wpcs.upd", instance.wpTable().counts.getOrDefault(3,0));
		json.add("wpcs.upd2", instance.wpTable().counts.getOrDefault(4,0));
		json.add("wpcs.sp0", instance.wpTable().counts.getOrDefault(5,0));
		json.add("wpcs.enq", instance.wpTable().counts.getOrDefault(6,0));

		return json.toString();
	}


}
