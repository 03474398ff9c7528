/*
 * Turns check completions and measurement histories into reporting observations after resolving a
 * scope and id to a target and checking collection policy and ownership. target builds the entity
 * key, ids, maintenance flag and client, and policy and allowed judge each metric, with host-only
 * targets judged through the systems on the host. For system-wide sources every instance of a
 * system shares one entity, so owner picks one instance per client, and only that instance feeds
 * completed or history.
 */
package com.beldelia.server.reporting;

import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckCompletion;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ReportExpansion {

	// Sources reported under the client "all" instead of the connection's client
	private static final Set<String> SYSTEM_CLIENT = Set.of(
		"sap.workload", "sap.runtime-errors", "sap.table-lock-count", "sap.table-lock-age", "sap.jobs.history",
		"sap.update-errors", "sap.mail-errors", "sap.security-audit", "sap.authorization-changes",
		"sap.trust-status", "sap.rfc-destinations", "sap.certificates", "sap.trusted-systems",
		"sap.trusting-systems", "sap.parameter-changes", "sap.system-messages", "sap.sdf-mon",
		"sap.modifiability.global", "sap.modifiability.components", "sap.modifiability.namespaces");

	/**
	 * One candidate reporter for a system-wide source: its instance id, resolved client, whether
	 * its RFC controller says reporting is available, and whether policy requests the source for
	 * it.
	 */
	record Owner(int id, String client, boolean available, boolean requested) {
	}

	/**
	 * Only requested owners with the exact client count; available ones sort first, then the lower
	 * id wins, and 0 means none matched. Example: requested owners 5 (unavailable), 3 (available)
	 * and 2 (unavailable) for one client give 3, and without 3 they give 2.
	 */
	static int ownerId(Collection<Owner> owners, String client) {
		return owners.stream()
			.filter(o -> o.requested && o.client.equals(client))
			.sorted(Comparator.<Owner>comparingInt(o -> o.available ? 0 : 1).thenComparingInt(o -> o.id))
			.mapToInt(o -> o.id).findFirst().orElse(0);
	}

	private final ReportingService service;
	/**
	 * Ids of 0 mean the level does not apply; client is empty outside the instance scope.
	 */
	private record Target(String entity, int sid, int hid, int iid, int did, boolean maintenance, String client) {
	}

	ReportExpansion(ReportingService service) {
		this.service = service;
	}

	String entityFor(String scope, int id, ReportSource source) { Target t = target(scope, id, source); return t == null ? "" : t.entity; }

	/**
	 * Non-system-wide sources and targets without an instance always own.
	 */
	boolean owns(String scope, int id, ReportSource source) { Target t = target(scope, id, source); return t != null && owner(t, source); }

	/**
	 * Checked in order: unavailable when the target does not resolve, disabled when no metric has
	 * an enabled policy, enabled when some metric is allowed under the current alarm state,
	 * otherwise maintenance or alarms_disabled says why an enabled policy still blocks collection.
	 */
	String policyState(String scope, int id, ReportSource source) {
		Target t = target(scope, id, source);
		if (t == null) return "unavailable";
		if (ReportMetric.ALL.stream().filter(m -> m.source().equals(source.id())).toList().stream()
			.noneMatch(m -> policy(t, source.id(), m.id()).enabled()))
			return "disabled";
		if (requested(scope, id, source.id())) return "enabled";
		boolean alarms = t.maintenance || t.sid == 0 && t.hid > 0 &&
			service.manager.systems.hostSystems(service.manager.hosts.get(t.hid)).stream().anyMatch(s -> s.maintenance > 0);
		return alarms ? "maintenance" : "alarms_disabled";
	}

	/**
	 * Returns null for unknown scopes, missing objects, or instances without host or system, and
	 * every caller treats null as nothing to report.
	 */
	private Target target(String scope, int id, ReportSource source) {
		Manager m = service.manager;
		if (scope.equals("instance")) {
			Instance i = m.instances.get(id);
			if (i == null || i.host() == null || i.system() == null) return null;
			String client = i.rfcController() == null ? "" : i.rfcController().connector().getData().client;
			// A missing client or one that is not one to three digits becomes unknown;
			// system-client sources then override it with all.
			if (client == null || !client.matches("[0-9]{1,3}")) client = "unknown";
			if (SYSTEM_CLIENT.contains(source.id())) client = "all";
			// System-wide sources key the entity by system, so all instances of a system write to
			// the same s: entity.
			return new Target(source.systemWide() ? "s:" + i.SID : "i:" + id, i.SID, i.hostID(), id, 0,
				service.maintenance(i), client);
		}
		if (scope.equals("database")) {
			SRDatabase d = m.databases.get(id);
			if (d == null || d.host() == null) return null;
			SAPSystem s = m.systems.get(d.SID);
			return new Target("d:" + id, d.SID, d.host().id, 0, id, Data.maintenance ||
				d.host().maintenance > 0 || s != null && s.maintenance > 0, "");
		}
		if (scope.equals("host")) {
			Host h = m.hosts.get(id); if (h == null) return null;
			return new Target("h:" + id, 0, id, 0, 0, Data.maintenance || h.maintenance > 0, "");
		}
		if (scope.equals("system")) {
			SAPSystem s = m.systems.get(id); if (s == null) return null;
			return new Target("s:" + id, id, 0, 0, 0, Data.maintenance || s.maintenance > 0, "");
		}
		return null;
	}

	/**
	 * A host-only target is explained together with the ids of the systems on that host; every
	 * other target resolves by instance, host, system and database id.
	 */
	private CollectionPolicyService.Effective policy(Target t, String source, String metric) {
		if (t.sid == 0 && t.hid > 0 && service.manager.hosts.get(t.hid) != null)
			return service.policies.explainHost(t.hid, service.manager.systems.hostSystems(service.manager.hosts.get(t.hid))
				.stream().map(s -> s.id).toList(), source, metric).effective();
		return service.policies.resolve(t.iid, t.hid, t.sid, t.did, source, metric);
	}

	private boolean allowed(Target t, String source, String metric, boolean active) {
		// For a host-only target with systems, any system's policy allowing the metric is enough,
		// each judged with the host's maintenance flag or its own; a host without systems falls
		// back to the policy below.
		if (t.sid == 0 && t.hid > 0) {
			Host h = service.manager.hosts.get(t.hid);
			if (h != null) {
				ArrayList<SAPSystem> systems = service.manager.systems.hostSystems(h);
				if (!systems.isEmpty())
					return systems.stream().anyMatch(s -> service.policies.resolve(0, t.hid, s.id, 0, source, metric)
						.allows(active, t.maintenance || s.maintenance > 0));
			}
		}
		return policy(t, source, metric).allows(active, t.maintenance);
	}

	public boolean requested(String scope, int id, String source) {
		ReportSource reportSource = ReportSource.find(source); if (reportSource == null) return false;
		Target t = target(scope, id, reportSource); if (t == null) return false;
		boolean active = ReportAlarmPolicy.active(service.manager, scope, id, source);
		return ReportMetric.ALL.stream().filter(m -> m.source().equals(source))
			.anyMatch(m -> allowed(t, source, m.id(), active));
	}

		/**
		 * If no candidate for the target's client is requested, the search repeats as though all
		 * were, so an owner is still picked; the target owns only when that id equals its instance
		 * id.
		 */
		private boolean owner(Target t, ReportSource s) {
			if (!s.systemWide() || t.iid == 0) return true;
			List<Owner> owners = new ArrayList<>();
			for (Instance i : service.manager.instances.getList(t.sid, 0, false))
				if (i.abap && i.rfcController() != null) {
					Target candidate = target("instance", i.id, s);
					if (candidate != null) owners.add(new Owner(i.id, candidate.client, i.rfcController().reportingAvailable(),
						requested("instance", i.id, s.id())));
				}
			int option = ownerId(owners, t.client);
			if (option == 0) option = ownerId(owners.stream().map(o -> new Owner(o.id, o.client, o.available, true)).toList(), t.client);
			return option == t.iid;
		}

	boolean historyOwner(Instance instance, String source) {
		ReportSource reportSource = ReportSource.find(source);
		Target t = target("instance", instance.id, reportSource);
		return t != null && requested("instance", instance.id, source) && owner(t, reportSource);
	}

	void history(Instance instance, String source, List<CheckMeasurement> measurements, String fromPeriod, String toPeriod,
			boolean includeStored) throws Exception {
		// Only the requested owning instance writes history, so a shared entity is not filled
		// twice.
		if (!historyOwner(instance, source)) return;
		long now = System.currentTimeMillis();
		ReportSource reportSource = ReportSource.find(source);
		Target t = target("instance", instance.id, reportSource);
		List<ReportObservation> rows = new ArrayList<>();
		// Metric, dimension and period triples already measured, so matching stored rows are not
		// added again.
		Set<List<String>> seen = new HashSet<>();
		for (CheckMeasurement m : measurements) {
			String dimension = "client " + t.client + " / " + m.dimension();
			if (!allowed(t, source, m.metric(), ReportAlarmPolicy.active(service.manager, "instance", instance.id, source))) continue;
			seen.add(List.of(m.metric(), dimension, m.period()));
			rows.add(new ReportObservation(source, t.entity, t.sid, t.hid, t.iid, m.metric(), dimension,
				m.value(), now, t.maintenance, "ok", "", m.period(), ""));
		}
		// Stored facts in the period range that were not measured now are re-emitted with value 0;
		// reading up to 129 rows lets the check below detect more than 128.
		if (includeStored) for (Map<String, Object> row : service.repository.read("""
			SELECT metric,dimension,period FROM sr_report_fact WHERE source=? AND entity=? AND period>=? AND period<=? AND fact_key='' LIMIT 129""", source,
			t.entity, fromPeriod, toPeriod)) {
			String m = row.get("metric").toString(), dim = row.get("dimension").toString(), p = row.get("period").toString();
			if (!seen.contains(List.of(m, dim, p)) && allowed(t, source, m, ReportAlarmPolicy.active(service.manager, "instance", instance.id, source)))
				rows.add(new ReportObservation(source, t.entity, t.sid, t.hid, t.iid, m, dim, 0, now, t.maintenance, "ok", "", p, ""));
		}
		// The limit counts measured and stored rows together; exceeding it submits nothing.
		if (rows.size() > 128) throw new IllegalStateException("Stored-history dimension limit exceeded");
		// get blocks until ingestion of this batch finishes and rethrows its failure.
		if (!rows.isEmpty()) service.ingestion.submit(service.repository.observations(rows, UUID.randomUUID().toString())).get();
	}

	public void completed(CheckCompletion completion) {
		CheckDefinition definition = completion.definition();
		ReportSource source = ReportSource.forCheck(definition.id);
		if (source == null || source.id().equals("st06") || source.id().equals("saptune")) return;
		Target t = target(definition.targetType, definition.targetId, source); if (t == null || !owner(t, source)) return;
		// With no enabled metric, not even a coverage row is written.
		if (!ReportMetric.ALL.stream().filter(m -> m.source().equals(source.id()))
			.anyMatch(m -> policy(t, source.id(), m.id()).enabled())) return;
		boolean allowed = requested(definition.targetType, definition.targetId, source.id());
		// policy_skip wins over partial for truncated completions, which wins over the
		// completion's own state.
		String coverage = !allowed ? "policy_skip" : completion.truncated() ? "partial" : completion.state();
		long at = completion.finishedAt();
		// The coverage row, with empty metric and dimension, is offered before any measurement,
		// even when policy skips them all.
		service.ingestion.offer(new ReportObservation(source.id(), t.entity, t.sid, t.hid, t.iid, "", "", 0,
			at, t.maintenance, coverage, ""));
		if (!allowed) return;
		boolean active = ReportAlarmPolicy.active(service.manager, definition.targetType, definition.targetId, source.id());
		for (var m : completion.measurements()) {
			try {
				ReportMetric metric = ReportMetric.get(m.metric());
				if (!metric.source().equals(source.id()) || !allowed(t, source.id(), metric.id(), active)) continue;
				// Dimensions over 160 characters after the client prefix are dropped without any
				// coverage note.
				String dimension = (source.systemWide() ? "client " + t.client + " / " : "") + m.dimension();
				if (dimension.length() > 160) continue;
				service.ingestion.offer(new ReportObservation(source.id(), t.entity, t.sid, t.hid, t.iid,
					metric.id(), dimension, m.value(), at, t.maintenance, "ok", "", m.period(), m.key()));
			} catch (IllegalArgumentException e) {
				// A failing measurement records a partial coverage row and the loop goes on to the
				// next one.
				service.ingestion.offer(new ReportObservation(source.id(), t.entity, t.sid, t.hid, t.iid,
					"", "", 0, at, t.maintenance, "partial", "Invalid measurement omitted"));
			}
		}
	}
}
