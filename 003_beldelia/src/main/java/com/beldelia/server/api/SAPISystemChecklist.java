/*
 * Builds a JSON checklist for one SAP system. After checking login and group access, it collects
 * every target the user may see: the system, its hosts, and the instances and databases on
 * permitted hosts. It then asks api.manager.checklist for snapshots of those targets only and
 * writes them as sorted rows with a completion summary. The targets map, from type:id keys to
 * display names, drives both the snapshot query and the targetName shown on each row.
 */
package com.beldelia.server.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckSnapshot;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.User;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SAPISystemChecklist {
	private static final ObjectMapper JSON = new ObjectMapper();
	private final RequestContainer api;

	public SAPISystemChecklist(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		User user = api.getUser();
		if (user == null) return JsonUtils.error("Please login");
		int sid = Web.getParameterInteger(api.request, "sid");
		SAPSystem system = api.manager.systems.get(sid);
		// A user who may not see the system's group gets the same message as for a missing system.
		if (sid <= 0 || system == null || !user.groupAllowed(system.gid)) return JsonUtils.error("System is unavailable or access is denied.");
		// Insertion order is kept, and putting a host key again later only replaces its name, so
		// each host is listed once.
		Map<String, String> targets = new LinkedHashMap<>();
		targets.put("system:" + system.id, system.getCode());
		for (Host host : system.getHosts().values()) {
			if (user.groupAllowed(host.gidlist())) targets.put("host:" + host.id, host.name);
		}
		for (Instance instance : system.instances(false)) {
			Host host = instance.host();
			// An instance counts only if both its own group and its host's groups are allowed, and
			// its host is then added as a target as well.
			if (host != null && user.groupAllowed(instance.gid()) && user.groupAllowed(host.gidlist())) {
				targets.put("instance:" + instance.id, host.name + " / " + instance.nr);
				targets.put("host:" + host.id, host.name);
			}
		}
		for (SRDatabase database : system.databases()) {
			Host host = database.host();
			if (host != null && user.groupAllowed(database.gid) && user.groupAllowed(host.gidlist())) {
				targets.put("database:" + database.id, database.name + " / " + host.name);
				targets.put("host:" + host.id, host.name);
			}
		}
		// Rows are ordered by category, then by target display name, then by check name.
		List<CheckSnapshot> checks = api.manager.checklist.snapshots(targets.keySet()).stream()
				.sorted(Comparator.comparing((CheckSnapshot s) -> s.definition.category)
						.thenComparing(s -> targets.get(s.definition.targetKey()))
						.thenComparing(s -> s.definition.name))
				.toList();
		ObjectNode root = JSON.createObjectNode();
		root.put("success", true);
		root.put("sid", sid);
		root.put("generatedAt", System.currentTimeMillis());
		ObjectNode requestedSystem = root.putObject("system");
		requestedSystem.put("id", sid);
		requestedSystem.put("code", system.getCode());
		requestedSystem.put("name", system.name);
		ArrayNode rows = root.putArray("checks");
		int completed = 0;
		int disabled = 0;
		for (CheckSnapshot s : checks) {
			CheckDefinition d = s.definition;
			ObjectNode row = rows.addObject();
			row.put("key", d.key);
			row.put("id", d.id);
			row.put("name", d.name);
			row.put("category", d.category);
			row.put("targetType", d.targetType);
			row.put("targetId", d.targetId);
			row.put("targetName", targets.get(d.targetKey()));
			row.put("expectedIntervalMs", d.expectedIntervalMs());
			row.put("state", s.state);
			row.put("message", s.message);
			row.put("lastAttemptAt", s.lastAttemptAt);
			row.put("startedAt", s.startedAt);
			row.put("finishedAt", s.finishedAt);
			row.put("lastSuccessAt", s.lastSuccessAt);
			row.put("completed", s.completed);
			if (s.completed) completed++;
			if ("disabled".equals(s.state)) disabled++;
		}
		ObjectNode summary = root.putObject("summary");
		summary.put("total", checks.size());
		summary.put("completed", completed);
		summary.put("disabled", disabled);
		// Completed and disabled rows are subtracted from the total; for example 10 checks with 6
		// completed and 1 disabled give 3 incomplete.
		summary.put("incomplete", checks.size() - completed - disabled);
		return root.toString();
	}
}
