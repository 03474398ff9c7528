/*
 * Builds the five per-instance SAPControl dashboard sections: processes, threads, caches, heap and
 * queues. sections calls collect once per metric, and collect calls sample for each instance.
 * sample either answers from a Snapshot in the shared SNAPSHOTS map or starts an asynchronous
 * request through the host's probe. The request's callback reduces the response and hands it to
 * completed. All Snapshot state is read and written only while holding the SNAPSHOTS lock, and a
 * per-entry generation number lets a late or superseded reply be ignored.
 */
package com.beldelia.server.api.dashboards.system;

import static com.beldelia.server.api.dashboards.system.DashboardJson.arr;
import static com.beldelia.server.api.dashboards.system.DashboardJson.obj;
import static com.beldelia.server.api.dashboards.system.DashboardJson.section;
import static com.beldelia.server.api.dashboards.system.DashboardJson.unavailable;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beldelia.common.sapcontrol.GetQueueStatisticResponse;
import com.beldelia.common.sapcontrol.HeapInfo;
import com.beldelia.common.sapcontrol.J2EECache2;
import com.beldelia.common.sapcontrol.J2EEGetCacheStatistic2Response;
import com.beldelia.common.sapcontrol.J2EEGetProcessList2Response;
import com.beldelia.common.sapcontrol.J2EEGetThreadList2Response;
import com.beldelia.common.sapcontrol.J2EEGetVMHeapInfoResponse;
import com.beldelia.common.sapcontrol.J2EEProcess2;
import com.beldelia.common.sapcontrol.J2EEThread2;
import com.beldelia.common.sapcontrol.TaskHandlerQueue;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.sap.Instance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class DashboardInstances {
	/**
	 * TTL is how long a finished result (30 seconds) is served before a new request is made. IDLE
	 * is how long (30 minutes) a snapshot that is not pending can go unrequested before it is
	 * dropped.
	 */
	private static final long TTL = 30_000L, IDLE = 30L * 60_000L;
	// access-ordered, so iteration starts with the least recently used snapshot
	private static final LinkedHashMap<String, Snapshot> SNAPSHOTS = new LinkedHashMap<>(32, 0.75f, true);
	private DashboardInstances() { }

	public static ObjectNode sections(DashboardContext context) {
		ObjectNode out = obj();
		out.set("instanceProcesses", collect(context, "J2EEGetProcessList2", J2EEGetProcessList2Response.class, DashboardInstances::processes));
		out.set("instanceThreads", collect(context, "J2EEGetThreadList2", J2EEGetThreadList2Response.class, DashboardInstances::threads));
		out.set("instanceCaches", collect(context, "J2EEGetCacheStatistic2", J2EEGetCacheStatistic2Response.class, DashboardInstances::caches));
		out.set("instanceHeap", collect(context, "J2EEGetVMHeapInfo", J2EEGetVMHeapInfoResponse.class, DashboardInstances::heap));
		out.set("instanceQueues", collect(context, "GetQueueStatistic", GetQueueStatisticResponse.class, DashboardInstances::queues));
		return out;
	}

	/**
	 * Merges the per-instance results into one section. sourceAt becomes the newest instance
	 * timestamp. If any instance is still loading, the section asks for a refresh after 2000 ms.
	 * The whole section is marked loading only when no instance has rows or states to show yet.
	 * With no instances, an unavailable section is returned instead.
	 */
	private static <T> ObjectNode collect(DashboardContext context, String method, Class<T> type, Function<T, ObjectNode> reduce) {
		ArrayNode instances = arr(); long sourceAt = 0L; boolean loading = false; boolean anyData = false;
		for (Instance instance : context.instances) {
			ObjectNode value = sample(context, instance, method, type, reduce);
			value.put("id", instance.id); value.put("name", instance.name != null ? instance.name : instance.nr);
			sourceAt = Math.max(sourceAt, value.path("sourceAt").asLong());
			loading |= value.path("status").asText().equals("loading");
			anyData |= value.has("rows") || value.has("states");
			instances.add(value);
		}
		if (instances.isEmpty()) return unavailable("No instances are assigned to this system");
		ObjectNode section = section(obj("instances", instances), sourceAt, "supported system instances", "current snapshot, 30-second refresh");
		if (loading) {
			if (!anyData) section.put("status", "loading");
			section.put("refreshAfterMs", 2000);
		}
		return section;
	}

	/**
	 * Returns a deep copy of the cached value, because collect adds id and name to the result, and
	 * that must not change the shared cache.
	 */
	private static <T> ObjectNode sample(DashboardContext context, Instance instance, String method, Class<T> type, Function<T, ObjectNode> reduce) {
		if (instance.methods == null || !instance.methodAvailable(method))
			return obj("status", "unavailable", "message", "This instance does not advertise " + method);
		ProbeHandler probe = instance.host().getProbeIfConnected();
		if (probe == null) return obj("status", "unavailable", "message", "A connected probe is required for this instance metric");
		long now = System.currentTimeMillis();
		String key = context.cacheKey + ":instance:" + instance.id + ":" + method;
		String scope = context.cacheKey + ":host:" + instance.hostID();
		Snapshot entry; long generation;
		synchronized (SNAPSHOTS) {
			// A request pending for more than 360,000 ms (6 minutes) is given up. Bumping the
			// generation makes completed discard its reply if it ever arrives.
			for (Snapshot item : SNAPSHOTS.values()) if (item.pending && now - item.pendingAt > 360_000L) {
				item.pending = false; item.generation++; if (item.value == null) item.value = obj("status", "error", "message", "The instance metric request timed out");
			}
			SNAPSHOTS.entrySet().removeIf(item -> !item.getValue().pending && now - item.getValue().seen > IDLE);
			Snapshot current = SNAPSHOTS.get(key);
			if (current == null) {
				// The map is capped at 512 entries. Because the map is access-ordered, the first
				// non-pending key found is the least recently used one, and it is evicted. If
				// every entry is pending, nothing is cached and a loading value is returned.
				if (SNAPSHOTS.size() >= 512) {
					String idle = SNAPSHOTS.entrySet().stream().filter(item -> !item.getValue().pending).map(Map.Entry::getKey).findFirst().orElse(null);
					if (idle == null) return obj("status", "loading", "message", "Instance metrics are busy");
					SNAPSHOTS.remove(idle);
				}
				SNAPSHOTS.put(key, current = new Snapshot(scope));
			}
			entry = current; entry.seen = now;
			// A different probe object means the host reconnected. Clearing pending, expiring the
			// entry and bumping the generation discards any answer still coming from the old
			// probe.
			if (entry.probe != probe) { entry.pending = false; entry.expires = 0L; entry.generation++; entry.probe = probe; }
			if (entry.value != null && now < entry.expires) return entry.value.deepCopy();
			if (entry.pending) return snapshot(entry, "Refreshing instance metrics");
			// limit concurrent requests per host and overall
			int hostRequests = 0, totalRequests = 0;
			for (Snapshot item : SNAPSHOTS.values()) if (item.pending) {
				totalRequests++; if (scope.equals(item.hostKey)) hostRequests++;
			}
			// For example, with two requests already pending for the same host scope, or sixteen
			// overall, this caller gets the old value marked stale, or loading if there is none,
			// and no new request is started.
			if (hostRequests >= 2 || totalRequests >= 16) return snapshot(entry, "Waiting for the current instance metric request");
			// The generation captured here travels with the callback, so completed can tell
			// whether this request is still the current one.
			entry.pending = true; entry.pendingAt = now; generation = ++entry.generation;
		}
		try {
			// A false return from pipe means the request was never sent, so the entry is completed
			// with an error at once. Otherwise the callback records either the reduced response or
			// an error. Any exception thrown while reducing becomes an error value rather than
			// escaping.
			if (!new SAPWSClient(instance).pipe(method, type, null, result -> {
				ObjectNode next;
				try {
					if (!result.error && type.isInstance(result.value)) { next = reduce.apply(type.cast(result.value)); next.put("status", "ready"); next.put("sourceAt", System.currentTimeMillis()); }
					else next = obj("status", "error", "message", "The SAPControl metric could not be read");
				}
				catch (Exception exception) { next = obj("status", "error", "message", "The SAPControl metric response could not be read"); }
				completed(entry, generation, next);
				return true;
			})) completed(entry, generation, obj("status", "error", "message", "The SAPControl request could not be sent"));
		} catch (Exception exception) { completed(entry, generation, obj("status", "error", "message", "The SAPControl request could not be sent")); }
		// If the callback already ran synchronously, the finished value is returned. Otherwise the
		// caller sees the loading or stale placeholder.
		synchronized (SNAPSHOTS) { return entry.pending ? snapshot(entry, "Loading instance metrics") : entry.value.deepCopy(); }
	}
	/**
	 * The copy carries status loading when nothing was ever stored, or stale with the given
	 * message when older data exists.
	 */
	private static ObjectNode snapshot(Snapshot entry, String message) { ObjectNode value = entry.value == null ? obj() : entry.value.deepCopy(); value.put("status", entry.value == null ? "loading" : "stale"); value.put("message", message); return value; }
	private static void completed(Snapshot entry, long generation, ObjectNode value) {
		synchronized (SNAPSHOTS) {
			// A reply from a superseded request, whether timed out, re-probed or re-requested, is
			// dropped here.
			if (entry.generation != generation) return;
			// keep the last good data on failure, marked stale with the new message
			if (!"ready".equals(value.path("status").asText()) && entry.value != null && entry.value.path("sourceAt").asLong() > 0L) {
				ObjectNode stale = entry.value.deepCopy(); stale.put("status", "stale"); stale.put("message", value.path("message").asText());
				value = stale;
			}
			// Failures also get a fresh expiry, so a failing instance is retried at most once per
			// TTL instead of on every call.
			entry.value = value; entry.pending = false; entry.expires = System.currentTimeMillis() + TTL;
		}
	}

	/**
	 * Restart and error totals cover every process, but only the first 10 processes become rows.
	 */
	private static ObjectNode processes(J2EEGetProcessList2Response response) {
		ArrayNode rows = arr(); long restarts = 0, errors = 0;
		if (response.getProcess() != null) for (J2EEProcess2 process : response.getProcess().getItem()) {
			restarts += process.getRestartCount(); errors += process.getErrorCount();
			if (rows.size() < 10) rows.add(obj("name", process.getName(), "state", process.getStatetext(), "cpu", process.getCpu(), "cpuUnit", "reported by SAPControl", "restarts", process.getRestartCount(), "errors", process.getErrorCount(), "started", process.getStartTime()));
		}
		return obj("rows", rows, "restartCount", restarts, "errorCount", errors, "note", "CPU is the value reported by SAPControl, not a normalized host CPU percentage");
	}

	private static ObjectNode threads(J2EEGetThreadList2Response response) {
		Map<String, Long> states = new LinkedHashMap<>(), pools = new LinkedHashMap<>(); long count = 0;
		if (response.getThread() != null) for (J2EEThread2 thread : response.getThread().getItem()) {
			// States and pools are counted separately. text folds null or blank values into
			// "Unknown", so they are counted together.
			states.merge(text(thread.getState()), 1L, Long::sum); pools.merge(text(thread.getPool()), 1L, Long::sum); count++;
		}
		return obj("states", distribution(states, 12), "pools", distribution(pools, 8), "count", count);
	}

	private static ObjectNode caches(J2EEGetCacheStatistic2Response response) {
		List<ObjectNode> rows = new ArrayList<>();
		if (response.getCache() != null) for (J2EECache2 cache : response.getCache().getItem()) {
			long gets = cache.getGets(), hits = cache.getHits();
			// hitRatio is a percentage, for example 50 hits over 200 gets gives 25.0. It is null
			// when gets is 0, to avoid dividing by zero.
			rows.add(obj("name", cache.getDescription(), "process", cache.getProcessname(), "gets", gets, "hits", hits, "hitRatio", gets > 0 ? hits * 100.0 / gets : null, "evictions", cache.getEvictions(), "objects", cache.getCachedObjects(), "size", cache.getSize()));
		}
		// Rows are sorted by gets in descending order, and then only the first 8 are kept.
		rows.sort(Comparator.comparingLong((ObjectNode row) -> row.path("gets").asLong()).reversed());
		ArrayNode out = arr(); rows.stream().limit(8).forEach(out::add);
		return obj("rows", out, "note", "Top caches by cumulative reads");
	}

	private static ObjectNode heap(J2EEGetVMHeapInfoResponse response) {
		ArrayNode rows = arr();
		// Only the first 12 heap entries are reported. Sizes are passed through as reported and
		// labelled as bytes.
		if (response.getHeap() != null) for (HeapInfo heap : response.getHeap().getItem()) if (rows.size() < 12)
			rows.add(obj("name", heap.getProcessname(), "type", heap.getType(), "used", heap.getSize(), "committed", heap.getCommitSize(), "max", heap.getMaxSize()));
		return obj("rows", rows, "unit", "bytes");
	}

	private static ObjectNode queues(GetQueueStatisticResponse response) {
		ArrayNode rows = arr();
		// At most 24 queues are reported, in response order.
		if (response.getQueue() != null) for (TaskHandlerQueue queue : response.getQueue().getItem()) if (rows.size() < 24)
			rows.add(obj("name", queue.getTyp(), "value", queue.getNow(), "high", queue.getHigh(), "max", queue.getMax(), "reads", queue.getReads(), "writes", queue.getWrites()));
		return obj("rows", rows);
	}
	private static String text(Object value) { return value == null || value.toString().isBlank() ? "Unknown" : value.toString(); }
	// largest entries first; everything past the limit is summed into "Other"
	private static ArrayNode distribution(Map<String, Long> values, int limit) {
		List<Map.Entry<String, Long>> entries = new ArrayList<>(values.entrySet()); entries.sort(Map.Entry.<String, Long>comparingByValue().reversed());
		ArrayNode out = arr(); long other = 0;
		// For example, with limit 2 and counts A=5, B=3, C=1, D=1, the output is A 5, B 3, then
		// Other 2.
		for (int index = 0; index < entries.size(); index++) if (index < limit) out.add(obj("name", entries.get(index).getKey(), "value", entries.get(index).getValue())); else other += entries.get(index).getValue();
		if (other > 0) out.add(obj("name", "Other", "value", other));
		return out;
	}

	private static final class Snapshot {
		/**
		 * hostKey groups entries for the per-host request limit. seen drives idle eviction, and
		 * expires ends the TTL. pendingAt drives the 6-minute timeout. probe detects reconnects.
		 * generation identifies the current request.
		 */
		final String hostKey; long seen, expires, generation, pendingAt; boolean pending; ProbeHandler probe; ObjectNode value;
		Snapshot(String hostKey) { this.hostKey = hostKey; }
	}
}
