/*
 * Builds the JSON sections of an SAP system dashboard from three kinds of sources: RFC calls
 * queued on the ABAP instance's controller, monitoring rows stored in the server's databases, and
 * in-memory snapshots held by the RFC controller (work-process table, destination checker, trust
 * manager). sections decides which readers run for a tab or for the admin view, and wraps the
 * database readers in DashboardCache with one-minute or fifteen-minute lifetimes. RFC readers go
 * through queued, which keeps a shared access-ordered cache and an in-flight map under one lock.
 * Each request owner therefore has at most one RFC outstanding, and while it runs callers get the
 * last result, a loading placeholder or a stale copy with a refresh hint. Every reader returns an
 * ObjectNode section, and failures become error or unavailable objects instead of exceptions.
 */
package com.beldelia.server.api.dashboards.system;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.conn.jco.JCoTable;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.sap.rfc.SAPRFCDestination;
import com.beldelia.common.sap.rfc.SAPRFCFunctionName;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.utils.SAPUtils;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.controller.SAPTrustManagerCertificate;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * All members are static, so the RFC cache and in-flight map below are shared by every dashboard
 * request served by this class loader, across all systems and instances.
 */
public final class DashboardSAP {
    /**
     * RFC_TTL is 15 * 60000 = 900000 ms. It is the result lifetime for RFC sections in queued and
     * the DashboardCache lifetime of the user snapshot.
     */
    private static final long MINUTE = 60000L, RFC_TTL = 15 * MINUTE;
    /**
     * WP_NAMES and WP_FIELDS are parallel arrays indexed 0..5. Index i is both the label and the
     * JSON field for one work-process type. The order must match the type-to-index mapping in
     * workProcesses and the positions in each history sample's dash-separated utilization string.
     */
    private static final String[] WP_NAMES = { "DIA", "BTC", "UPD", "UPD2", "SPOOL", "ENQ" };
    private static final String[] WP_FIELDS = { "dia", "btc", "upd", "upd2", "spool", "enq" };
    /**
     * Guards RFC_CACHE, IN_FLIGHT and every field of every Pending. The RFC callback runs on the
     * controller's thread, so both maps and the entries are read and written only while holding
     * this lock.
     */
    private static final Object RFC_LOCK = new Object();
    /**
     * The third constructor argument true makes this LinkedHashMap access-ordered: each get or put
     * moves the key to the end, so trimCache meets the least recently used entries first. Keys are
     * cacheKey:abapId:sectionKey.
     */
    private static final LinkedHashMap<String, Pending> RFC_CACHE = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Maps a request owner (manager identity, system id, instance id) to the Pending whose RFC is
     * currently queued. This caps outstanding dashboard RFCs at one per owner, whatever section
     * key asked for it.
     */
    private static final Map<String, Pending> IN_FLIGHT = new HashMap<>();

    private DashboardSAP() {
    }

    /**
     * One cached RFC section. result is the last parsed response, or null before the first one.
     * expires is when it turns stale, started is when the current request was queued, and accessed
     * is the last read, which trimCache uses. pending is true while a request is outstanding, and
     * controller records which controller received it so a replaced controller can be detected.
     */
    private static final class Pending {
        ObjectNode result;
        long expires, started, accessed;
        boolean pending;
        SAPRFCController controller;
    }

    /**
     * Supplier-like interface whose get may throw checked exceptions, so that safe can wrap
     * lambdas that parse JSON or read tables.
     */
    private interface Read {
        ObjectNode get() throws Exception;
    }

    /**
     * A null tab is treated as "overview", and an unrecognised tab yields an empty object. The
     * admin flag short-circuits to the four admin keys whatever the tab. Without an ABAP instance,
     * each key the chosen tab would normally fill still appears, as an unavailable placeholder, so
     * the client sees the same shape either way.
     */
    public static ObjectNode sections(DashboardContext c, String tab, String periodType, String period, boolean admin) {
        ObjectNode r = DashboardJson.obj();
        String activeTab = tab == null ? "overview" : tab;
        if (c.abap == null) {
            ObjectNode unavailable = DashboardJson.unavailable("No accessible ABAP instance is available");
            if (admin) {
                String[] names = { "users", "certificates", "adminUsers", "userLicenses" };
                // Each key gets its own deep copy, so a later put on one section cannot change the
                // others.
                for (String name : names) r.set(name, unavailable.deepCopy());
                return r;
            }
            if (activeTab.equals("overview") || activeTab.equals("abap") || activeTab.equals("performance")) {
                String[] names = { "workload", "tasks", "transactions", "workProcesses" };
                for (String name : names) r.set(name, unavailable.deepCopy());
            }
            if (activeTab.equals("overview") || activeTab.equals("abap") || activeTab.equals("jobs") || activeTab.equals("operations")) {
                r.set("jobs", unavailable.deepCopy());
                r.set("errors", unavailable.deepCopy());
            }
            if (activeTab.equals("jobs") || activeTab.equals("operations")) r.set("jobQueue", unavailable.deepCopy());
            if (activeTab.equals("overview") || activeTab.equals("abap")) {
                r.set("locks", unavailable.deepCopy());
                r.set("rfcDestinations", unavailable.deepCopy());
            }
            return r;
        }
        if (admin) {
            // User counts come from the database, but they are cached for the RFC lifetime (15
            // minutes) rather than one minute, because the snapshot they read changes rarely.
            r.set("users", DashboardCache.get(c.cacheKey + ":sap-users", RFC_TTL, () -> users(c)));
            // certificates and destinations read controller state directly and may throw, so they
            // are wrapped in safe. adminUsers and licenses go through queued, which already turns
            // failures into error sections.
            r.set("certificates", safe(() -> certificates(c)));
            r.set("adminUsers", adminUsers(c));
            r.set("userLicenses", licenses(c));
            return r;
        }
        // workload sets three keys itself: workload, tasks and transactions.
        if (activeTab.equals("overview") || activeTab.equals("abap") || activeTab.equals("performance")) workload(c, periodType, period, r);
        if (activeTab.equals("overview") || activeTab.equals("abap") || activeTab.equals("performance")) {
            ObjectNode wp = workProcesses(c);
            if (activeTab.equals("abap") || activeTab.equals("performance")) {
                // Daily peaks are loaded only on the abap and performance tabs. They replace the
                // empty dailyPeaks array only when the work-process section has a data object and
                // the peaks section has an array. Otherwise the empty array from workProcesses
                // stays in place.
                ObjectNode peaks = DashboardCache.get(c.cacheKey + ":sap-wp-peaks", MINUTE, () -> workProcessPeaks(c));
                if (wp.path("data").isObject() && peaks.path("data").isArray()) ((ObjectNode) wp.get("data")).set("dailyPeaks", peaks.get("data"));
            }
            r.set("workProcesses", wp);
        }
        if (activeTab.equals("overview") || activeTab.equals("abap") || activeTab.equals("jobs") || activeTab.equals("operations")) {
            r.set("jobs", DashboardCache.get(c.cacheKey + ":sap-jobs", MINUTE, () -> jobs(c)));
            r.set("errors", DashboardCache.get(c.cacheKey + ":sap-errors", MINUTE, () -> errors(c)));
        }
        // The job queue is not wrapped in DashboardCache, because queued already caches it for one
        // minute per owner key.
        if (activeTab.equals("jobs") || activeTab.equals("operations")) r.set("jobQueue", jobQueue(c));
        if (activeTab.equals("overview") || activeTab.equals("abap")) {
            r.set("locks", DashboardCache.get(c.cacheKey + ":sap-locks", MINUTE, () -> locks(c)));
            r.set("rfcDestinations", safe(() -> destinations(c)));
        }
        return r;
    }

    /**
     * Light polling endpoint: returns only the work-process section, which reads the in-memory
     * snapshot and never queues an RFC.
     */
    public static ObjectNode live(DashboardContext c) {
        ObjectNode r = DashboardJson.obj();
        r.set("workProcesses", c.abap == null ? DashboardJson.unavailable("No accessible ABAP instance is available") : workProcesses(c));
        return r;
    }

    /**
     * Any exception becomes an error section carrying the exception message. A message-less
     * exception produces the text "null" at the end.
     */
    private static ObjectNode safe(Read read) {
        try {
            return read.get();
        } catch (Exception e) {
            return DashboardJson.error("SAP data could not be read: " + e.getMessage());
        }
    }

    /**
     * Dereferences c.abap, so it may only be called once the ABAP instance is known to be
     * non-null.
     */
    private static String source(DashboardContext c) {
        return "ABAP instance " + c.abap.name;
    }

    /**
     * Throws rather than returning, so the enclosing safe block turns a failed query into a single
     * error section for the whole reader.
     */
    private static void check(GenericTable t) {
        if (t.error) throw new IllegalStateException("Stored monitoring data is unavailable");
    }

    /**
     * Removes dashes and then reformats exactly eight characters as four-two-two with dashes, so
     * an already dashed ISO date comes back unchanged. Any other length is returned with the
     * dashes stripped, and null becomes an empty string.
     */
    private static String calendar(String yyyymmdd) {
        String v = yyyymmdd == null ? "" : yyyymmdd.replace("-", "");
        return v.length() == 8 ? v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6) : v;
    }

    /**
     * Subtracts six days from the server's current local date and returns it as a yyyymmdd
     * integer. Together with today this covers seven calendar days. The stored date columns are
     * compared against it numerically.
     */
    private static int sinceDay() {
        return Integer.parseInt(LocalDate.now().minusDays(6).format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    /**
     * Placeholder returned before any RFC result exists: status loading, null data, and a zero
     * sourceAt so the client shows no timestamp.
     */
    private static ObjectNode loading(String message) {
        return DashboardJson.obj("status", "loading", "data", null, "sourceAt", 0, "scope", "SAP system", "period", "", "error", message);
    }

    /**
     * create receives the completion callback and builds the RFCRequest; read turns a finished
     * request into a section. The order under the lock: find or create the entry, return a fresh
     * result, drop an in-flight request from a replaced controller, and return current state if
     * any request for this owner is outstanding. When disconnected, return stale data or
     * unavailable. Otherwise mark the entry pending, register it in IN_FLIGHT, queue the request
     * outside the lock, and report current state.
     */
    private static ObjectNode queued(DashboardContext c, String key, long ttl, java.util.function.Function<Function<RFCRequest, Boolean>, RFCRequest> create, java.util.function.Function<RFCRequest, ObjectNode> read) {
        SAPRFCController controller = c.abap.rfcController();
        // The owner ignores the section key. While, say, the directory RFC runs, a call for the
        // clock key of the same instance gets a loading response with a refresh hint and sends
        // nothing.
        String requestOwner = System.identityHashCode(c.manager) + ":" + c.system.id + ":" + c.abap.id;
        // The result key includes cacheKey, instance id and section key, so results for different
        // instances or periods never overwrite each other.
        String ownerKey = c.cacheKey + ":" + c.abap.id + ":" + key;
        long now = System.currentTimeMillis();
        Pending entry;
        synchronized (RFC_LOCK) {
            entry = RFC_CACHE.get(ownerKey);
            if (entry == null) {
                trimCache(now);
                // After trimming, 128 or more entries can only remain when enough of them are
                // pending. In that case no new key is admitted and nothing is queued.
                if (RFC_CACHE.size() >= 128) return DashboardJson.unavailable("Dashboard RFC cache is busy; retry shortly");
                entry = new Pending();
                RFC_CACHE.put(ownerKey, entry);
            }
            entry.accessed = now;
            // Returns a copy, so callers such as workload can put refreshAfterMs or partial
            // without changing the cached result.
            if (entry.result != null && entry.expires > now) return entry.result.deepCopy();

            Pending owner = IN_FLIGHT.get(requestOwner);
            // When the owner's outstanding request went to a different controller than the current
            // one, that request is abandoned. Its entry is no longer pending and the owner slot is
            // freed, and the identity check in the callback later discards whatever it returns.
            if (owner != null && owner.controller != controller) {
                owner.pending = false;
                IN_FLIGHT.remove(requestOwner);
                owner = null;
            }
            if (entry.pending || owner != null) {
                ObjectNode response = current(entry, now);
                // Overrides any hint set by current with the age of the blocking request: this
                // entry's own if it is pending, otherwise the owner's. Example: queued 45000 ms
                // ago, which exceeds 40000, so the client is asked to retry after 10000 ms instead
                // of 2000.
                response.put("refreshAfterMs", (now - (entry.pending ? entry.started : owner.started)) > 40000L ? 10000 : 2000);
                return response;
            }
            // Without a controller or connection, a previous data object is served as stale with
            // an explanatory error. With no usable data it returns unavailable and leaves the
            // entry as it is.
            if (controller == null || !c.abap.rfcConnected()) {
                ObjectNode response = current(entry, now);
                if (entry.result != null && entry.result.path("data").isObject()) {
                    response.put("status", "stale");
                    response.put("error", "RFC disconnected; showing the last collected snapshot");
                    return response;
                }
                return DashboardJson.unavailable("RFC is not connected");
            }
            // The entry is marked pending and registered while still holding the lock, so a
            // concurrent caller for the same owner sees it and does not queue a duplicate RFC.
            entry.pending = true;
            entry.started = now;
            entry.controller = controller;
            IN_FLIGHT.put(requestOwner, entry);
        }
        Pending queuedEntry = entry;
        // Runs when the RFC completes. Parsing happens outside the lock because read may walk
        // large tables; only the store into the entry is synchronized.
        Function<RFCRequest, Boolean> callback = request -> {
            ObjectNode parsed;
            try {
                // Gives the response a nonzero collection timestamp when the request did not set
                // one, because sections use executionEnd as their sourceAt.
                if (request.executionEnd == 0) request.executionEnd = System.currentTimeMillis();
                parsed = request.error ? DashboardJson.error("RFC data unavailable: " + request.errorText) : read.apply(request);
            } catch (Exception e) {
                parsed = DashboardJson.error("RFC response could not be read: " + e.getMessage());
            }
            synchronized (RFC_LOCK) {
                // The result is stored only if this entry is still the owner's in-flight entry and
                // was queued on the same controller. A response to an abandoned request is
                // dropped, and the entry keeps its previous result.
                if (IN_FLIGHT.get(requestOwner) == queuedEntry && queuedEntry.controller == controller) {
                    IN_FLIGHT.remove(requestOwner);
                    queuedEntry.pending = false;
                    queuedEntry.controller = null;
                    // On an error or unavailable response, earlier non-null data is kept as a
                    // stale copy carrying the new error text. Without earlier data, the error
                    // itself is stored. expires is set in both cases, so a failure is not retried
                    // until the lifetime has passed.
                    if (Set.of("error", "unavailable").contains(parsed.path("status").asText()) && queuedEntry.result != null && !queuedEntry.result.path("data").isNull()) {
                        queuedEntry.result = queuedEntry.result.deepCopy();
                        queuedEntry.result.put("status", "stale");
                        queuedEntry.result.put("error", parsed.path("error").asText("RFC read failed"));
                    } else {
                        queuedEntry.result = parsed.deepCopy();
                    }
                    queuedEntry.expires = System.currentTimeMillis() + ttl;
                }
            }
            return true;
        };
        // If queuing throws, the entry is released and an error result is cached for one minute,
        // so the next caller does not retry immediately.
        try {
            controller.addRequest(create.apply(callback));
        } catch (Exception e) {
            synchronized (RFC_LOCK) {
                entry.pending = false;
                if (IN_FLIGHT.get(requestOwner) == entry) IN_FLIGHT.remove(requestOwner);
                entry.result = DashboardJson.error("Unable to queue RFC request");
                entry.expires = now + MINUTE;
            }
        }
        // Usually returns the loading or stale state. If the callback already completed during
        // addRequest, the new result is shown instead.
        synchronized (RFC_LOCK) {
            return current(entry, now);
        }
    }

    /**
     * Builds a response from the entry without queueing anything. Example: an expired result that
     * is not pending gets status stale and refreshAfterMs 2000. A result whose refresh was queued
     * 50000 ms ago gets refreshing true, refreshAfterMs 10000 and a delay message. A fresh, idle
     * result is returned as an unchanged copy.
     */
    private static ObjectNode current(Pending entry, long now) {
        if (entry.result != null) {
            ObjectNode response = entry.result.deepCopy();
            if (entry.expires <= now) response.put("status", "stale");
            if (entry.pending) response.put("refreshing", true);
            if (entry.pending || entry.expires <= now) response.put("refreshAfterMs", (entry.pending && now - entry.started > 40000L) ? 10000 : 2000);
            if (entry.pending && now - entry.started > 40000L) response.put("error", "SAP collection is delayed; no duplicate request has been sent");
            return response;
        }
        // Without any result yet, a loading placeholder is returned. Its message and its 2000 or
        // 10000 ms hint depend on whether the pending request is older than 40000 ms.
        ObjectNode response = loading(entry.pending && now - entry.started > 40000L ? "SAP collection is delayed" : "Waiting for SAP collector data");
        response.put("refreshAfterMs", entry.pending && now - entry.started > 40000L ? 10000 : 2000);
        return response;
    }

    /**
     * Walks from the least recently accessed entry. It removes any non-pending entry idle for more
     * than 30 minutes, and, while the map still holds 128 or more entries, removes non-pending
     * entries regardless of age. Pending entries always stay so their callbacks can store into a
     * cached entry.
     */
    private static void trimCache(long now) {
        Iterator<Map.Entry<String, Pending>> it = RFC_CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Pending value = it.next().getValue();
            if (!value.pending && (now - value.accessed > 30 * MINUTE || RFC_CACHE.size() >= 128)) it.remove();
        }
    }

    /**
     * Adapter for function-module calls. parameters is a flat list of name and value pairs, and a
     * trailing unpaired element is ignored. tables names the tables the request must return. The
     * result is cached for RFC_TTL under key.
     */
    private static ObjectNode function(DashboardContext c, String key, SAPRFCFunctionName function, java.util.function.Function<RFCRequest, ObjectNode> success, String[] tables, String... parameters) {
        return queued(c, key, RFC_TTL, callback -> {
            RFCRequest request = new RFCRequest(function, value -> callback.apply(value));
            if (tables != null) request.enableTables(tables);
            for (int i = 0; i + 1 < parameters.length; i += 2) request.param(parameters[i], parameters[i + 1]);
            return request;
        }, success);
    }

    /**
     * Runs in three RFC stages: the SAP local clock, the collector's period directory, then the
     * aggregates and task load for one chosen period. Each stage is cached separately by queued.
     * While the directory is loading or failed, its response is copied to all three keys and the
     * later stages are not requested.
     */
    private static void workload(DashboardContext c, String periodType, String period, ObjectNode r) {
        // The clock result supplies the SAP local date and time used to judge which periods are
        // complete.
        ObjectNode clock = function(c, "clock", SAPRFCFunctions.GET_SYSTEM_TIME_REMOTE,
            request -> DashboardJson.section(DashboardJson.obj("date", request.function.get("L_DATE"), "time", request.function.get("L_TIME")), request.executionEnd, "SAP local clock", "Current"), null);
        ObjectNode directory = function(c, "directory", SAPRFCFunctions.SWNC_COLLECTOR_GET_DIRECTORY,
            request -> {
                // Only rows for the TOTAL component with period type D, W or M are kept. type plus
                // start date is the dedupe key, so a period listed more than once appears once.
                JCoTable table = request.function.table("DIRECTORY_SHORT");
                if (table == null) return DashboardJson.unavailable("SAP workload directory is unavailable");
                ArrayNode options = DashboardJson.arr();
                Set<String> uniques = new HashSet<>();
                for (int index = 0; index < table.getNumRows(); index++) {
                    table.setRow(index);
                    String type = table.getString("PERIODTYPE");
                    String labelPeriod = calendar(table.getString("PERIODSTRT"));
                    if (table.getString("COMPONENT").equalsIgnoreCase("TOTAL") && Set.of("D", "W", "M").contains(type) && uniques.add(type + labelPeriod)) options.add(DashboardJson.obj("periodType", type, "period", labelPeriod));
                }
                return DashboardJson.section(DashboardJson.obj("periods", options), request.executionEnd, "SAP system TOTAL", "Available collector periods");
            }, new String[] { "DIRECTORY_SHORT" });
        // Loading, error and unavailable directory responses lack a periods array, so the same
        // response fills all three keys.
        if (!directory.path("data").path("periods").isArray()) {
            r.set("workload", directory);
            r.set("tasks", directory.deepCopy());
            r.set("transactions", directory.deepCopy());
            return;
        }
        List<JsonNode> periods = new ArrayList<>();
        directory.path("data").path("periods").forEach(periods::add);
        // Sorts newest first. ISO yyyy-mm-dd strings sort in date order as text, so the first
        // match below is the most recent period.
        periods.sort(Comparator.comparing((JsonNode p) -> p.path("period").asText()).reversed());
        String local = calendar(clock.path("data").path("date").asText());
        JsonNode selected = null;
        // An explicit period must match both type and start exactly. There is no fallback to
        // another period when it is missing.
        String requested = calendar(period);
        if (!requested.isBlank()) {
            for (JsonNode option : periods) {
                if (option.path("periodType").asText().equals(periodType) && option.path("period").asText().equals(requested)) {
                    selected = option;
                    break;
                }
            }
            if (selected == null) {
                workloadUnavailable(r, "Selected period is not in the SAP workload directory");
                return;
            }
        } else {
            // With no explicit period, the requested type is tried when it is D, W or M, and
            // otherwise D, then W, then M. For each type the newest period whose end is on or
            // before the SAP local date is chosen. Example: local date is mid-week and the newest
            // week ends four days later, so the previous week is chosen. If no complete period
            // exists, or the local date is unknown, the newest period of that type is taken.
            for (String type : periodType != null && Set.of("D", "W", "M").contains(periodType) ? new String[] { periodType } : new String[] { "D", "W", "M" }) {
                if (!local.isBlank()) {
                    for (JsonNode option : periods) {
                        if (!option.path("periodType").asText().equals(type)) continue;
                        try {
                            if (!periodEnd(type, option.path("period").asText()).isAfter(LocalDate.parse(local))) {
                                selected = option;
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (selected == null) for (JsonNode option : periods) {
                    if (option.path("periodType").asText().equals(type)) {
                        selected = option;
                        break;
                    }
                }
                if (selected != null) break;
            }
        }
        if (selected == null) {
            workloadUnavailable(r, "SAP has no collected TOTAL workload period for the selected period type");
            return;
        }
        String selectedType = selected.path("periodType").asText();
        String selectedPeriod = selected.path("period").asText();
        String label = (selectedType.equals("D") ? "Day " : selectedType.equals("W") ? "Week starting " : "Month starting ") + selectedPeriod;
        // The cache key includes type and start, so each period's aggregates are cached and
        // refreshed independently.
        ObjectNode workloadData = function(c, "aggregate:" + selectedType + selectedPeriod, SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES,
            request -> aggregates(request, selectedType, selectedPeriod, label), new String[] { "TASKTIMES", "USERTCODE" },
            "COMPONENT", "TOTAL", "PERIODTYPE", selectedType, "PERIODSTRT", selectedPeriod);
        ObjectNode workload = split(workloadData, "workload");
        // Absent hints read as 0. A nonzero maximum means the clock or directory is still
        // refreshing, so the client is told to poll again even when the aggregates are already
        // cached.
        long refresh = Math.max(clock.path("refreshAfterMs").asLong(), directory.path("refreshAfterMs").asLong());
        if (refresh > 0) {
            workload.put("refreshAfterMs", refresh);
            workload.put("refreshing", true);
        }
        if (workload.path("data").isObject()) {
            ObjectNode data = (ObjectNode) workload.get("data");
            ArrayNode availablePeriods = DashboardJson.arr();
            // Only the 120 newest directory periods are offered to the client.
            periods.stream().limit(120).forEach(availablePeriods::add);
            data.set("availablePeriods", availablePeriods);
            data.put("sapLocalTime", local + " " + clock.path("data").path("time").asText());
            // Defaults to partial when the dates cannot be parsed. Otherwise the period counts as
            // partial when its exclusive end lies after the SAP local date.
            boolean partial = true;
            try {
                partial = periodEnd(selectedType, selectedPeriod).isAfter(LocalDate.parse(local));
            } catch (Exception ignored) {
            }
            data.put("partial", partial);
        }
        r.set("workload", workload);
        r.set("transactions", split(workloadData, "transactions"));
        r.set("tasks", function(c, "tasks:" + selectedType + selectedPeriod, SAPRFCFunctions.SWNC_COLLECTOR_GET_SYSTEMLOAD,
            request -> tasks(request, label), null, "PERIODTYPE", selectedType, "PERIODSTRT", selectedPeriod));
    }

    /**
     * Copies the wrapper (status, timestamps, refresh hints) and swaps in one sub-object of data.
     * When data lacks that sub-object, as with loading or error responses, the full copy is
     * returned unchanged.
     */
    private static ObjectNode split(ObjectNode source, String name) {
        ObjectNode r = source.deepCopy();
        if (source.path("data").has(name)) r.set("data", source.path("data").get(name));
        return r;
    }

    private static void workloadUnavailable(ObjectNode r, String message) {
        String[] names = { "workload", "tasks", "transactions" };
        for (String name : names) r.set(name, DashboardJson.unavailable(message));
    }

    /**
     * Returns the exclusive end: start plus one month for M, one week for W, and one day
     * otherwise. start must be ISO yyyy-mm-dd or parse throws.
     */
    private static LocalDate periodEnd(String type, String start) {
        LocalDate d = LocalDate.parse(start);
        return type.equals("M") ? d.plusMonths(1) : type.equals("W") ? d.plusWeeks(1) : d.plusDays(1);
    }

    /**
     * A field that fails to read or holds NaN or infinity counts as 0, so one bad cell does not
     * abort the whole table.
     */
    private static double number(JCoTable table, String field) {
        try {
            double value = table.getDouble(field);
            return Double.isFinite(value) ? value : 0d;
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * Normalises collector hour values. Examples: "7" gives "07:00", "1430" gives "14:30",
     * "143005" gives "14:30:05" and "140000" gives "14:00". Text that is out of range or in
     * another shape is returned trimmed and unchanged.
     */
    private static String hourLabel(String value) {
        String text = value == null ? "" : value.trim();
        if (text.matches("[0-9]{1,2}")) {
            int hour = Integer.parseInt(text);
            if (hour <= 23) return String.format(Locale.ROOT, "%02d:00", hour);
        }
        if (text.matches("[0-9]{4}|[0-9]{6}")) {
            int hour = Integer.parseInt(text.substring(0, 2));
            int minute = Integer.parseInt(text.substring(2, 4));
            int second = text.length() == 6 ? Integer.parseInt(text.substring(4, 6)) : 0;
            if (hour <= 23 && minute <= 59 && second <= 59) {
                String hm = text.substring(0, 2) + ":" + text.substring(2, 4);
                return second == 0 ? hm : hm + ":" + text.substring(4, 6);
            }
        }
        return text;
    }

    /**
     * Sums TASKTIMES rows per hour label. The TreeMap orders the points by label text. Slot 0
     * holds response time, 1 steps, 2 CPU time and 3 database time (sequential read plus direct
     * read plus change time). Times are divided by 1000 to give seconds.
     */
    private static ObjectNode aggregates(RFCRequest request, String type, String period, String periodLabel) {
        JCoTable times = request.function.table("TASKTIMES");
        if (times == null) return DashboardJson.unavailable("SAP hourly workload profile is unavailable");
        Map<String, double[]> hourly = new TreeMap<>();
        for (int i = 0; i < times.getNumRows(); i++) {
            times.setRow(i);
            double[] a = hourly.computeIfAbsent(hourLabel(times.getString("TIME")), k -> new double[5]);
            a[0] += number(times, "RESPTI");
            a[1] += number(times, "COUNT");
            a[2] += number(times, "CPUTI");
            a[3] += number(times, "READSEQTI") + number(times, "READDIRTI") + number(times, "CHNGTI");
        }
        ArrayNode points = DashboardJson.arr();
        // The average divides summed response time by summed steps and is null when there are
        // none. Example: 12000 over 4 steps gives averageResponseMs 3000 and responseSeconds 12.
        hourly.forEach((h, a) -> points.add(DashboardJson.obj("label", h, "responseSeconds", a[0] / 1000d, "steps", (long) a[1], "averageResponseMs", a[1] > 0 ? a[0] / a[1] : null, "cpuSeconds", a[2] / 1000d, "dbSeconds", a[3] / 1000d)));

        Map<String, double[]> users = new HashMap<>();
        JCoTable entries = request.function.table("USERTCODE");
        if (entries != null) for (int i = 0; i < entries.getNumRows(); i++) {
            entries.setRow(i);
            String created = entries.getString("ENTRY_ID");
            // Rows are grouped by the first 40 characters of ENTRY_ID, trimmed. Blank keys
            // collapse into "Other", and rows with the same key are summed.
            String key = created.substring(0, Math.min(40, created.length())).trim();
            if (key.isBlank()) key = "Other";
            double[] a = users.computeIfAbsent(key, k -> new double[3]);
            a[0] += number(entries, "RESPTI");
            a[1] += number(entries, "CPUTI");
            a[2] += number(entries, "COUNT");
        }
        // The response-time ranking serves as both items and byResponse; CPU and steps get their
        // own rankings.
        ArrayNode response = transactionRank(users, 0);
        // sourceAt is passed as 0, and the request's completion time is reported separately as
        // collectedAt together with a freshness note.
        ObjectNode workload = DashboardJson.section(DashboardJson.obj("workload", DashboardJson.obj("points", points, "periodType", type, "period", period, "periodLabel", periodLabel, "timeBasis", "SAP local time", "units", DashboardJson.obj("responseSeconds", "s", "averageResponseMs", "ms", "steps", "steps")),
                "transactions", DashboardJson.obj("items", response, "byResponse", response, "byCpu", transactionRank(users, 1), "bySteps", transactionRank(users, 2), "periodLabel", periodLabel)), 0, "SAP system TOTAL", periodLabel);
        workload.put("collectedAt", request.executionEnd);
        workload.put("freshnessNote", "Fetched from SAP workload collector; collector completion time is not supplied");
        return workload;
    }

    /**
     * Sorts entries descending by the chosen slot (0 response time, 1 CPU time, 2 steps) and keeps
     * the top 8. Ties keep the HashMap's iteration order.
     */
    private static ArrayNode transactionRank(Map<String, double[]> source, int metric) {
        ArrayNode output = DashboardJson.arr();
        source.entrySet().stream().sorted((a, b) -> Double.compare(b.getValue()[metric], a.getValue()[metric])).limit(8).forEach(e -> {
            double[] a = e.getValue();
            output.add(DashboardJson.obj("label", e.getKey(), "responseSeconds", a[0] / 1000d, "cpuSeconds", a[1] / 1000d, "steps", (long) a[2]));
        });
        return output;
    }

    /**
     * Only rows for the TOTAL component are used, and the TOTAL and "00" task-type rows are
     * skipped. Values are summed per task type and output as per-step averages. Example: COUNT 200
     * and RESPTI 50000 give responseMs 250. Task types with no steps are omitted.
     */
    private static ObjectNode tasks(RFCRequest request, String label) {
        JCoTable loads = request.function.exportTable("T_SYSTEMLOAD");
        if (loads == null) return DashboardJson.unavailable("SAP task workload is unavailable");
        Map<String, double[]> totals = new TreeMap<>();
        for (int i = 0; i < loads.getNumRows(); i++) {
            loads.setRow(i);
            if (!loads.getString("COMPONENT").equalsIgnoreCase("TOTAL")) continue;
            String taskType = loads.getString("TASKTYPE");
            if (taskType.equalsIgnoreCase("TOTAL") || taskType.equals("00")) continue;
            double[] a = totals.computeIfAbsent(taskType, k -> new double[7]);
            String[] fields = { "COUNT", "RESPTI", "CPUTI", "DBTI", "QUEUETI", "CPICTI", "PROCTI" };
            for (int f = 0; f < fields.length; f++) a[f] += number(loads, fields[f]);
        }
        ArrayNode output = DashboardJson.arr();
        totals.forEach((taskType, a) -> {
            if (a[0] > 0) output.add(DashboardJson.obj("label", taskName(taskType), "steps", (long) a[0], "responseMs", a[1] / a[0], "cpuMs", a[2] / a[0], "dbMs", a[3] / a[0], "waitMs", a[4] / a[0], "rfcMs", a[5] / a[0], "processingMs", a[6] / a[0]));
        });
        ObjectNode response = DashboardJson.section(DashboardJson.obj("items", output, "periodLabel", label, "unit", "ms"), 0, "SAP system TOTAL", label);
        response.put("collectedAt", request.executionEnd);
        response.put("freshnessNote", "Fetched from SAP workload collector; collector completion time is not supplied");
        return response;
    }

    /**
     * Delegates the task-type label to SAPUtils.
     */
    private static String taskName(String taskType) {
        return SAPUtils.taskName(taskType);
    }

    /**
     * History samples carry a time t and a dash-separated string u of six utilization figures in
     * WP_FIELDS order. Samples are sorted by time, so after the loop utilizationValues holds the
     * newest sample, which feeds each item's utilization. Current total and busy counts come from
     * the live process list.
     */
    private static ObjectNode workProcesses(DashboardContext c) {
        return safe(() -> {
            if (c.abap.rfcController() == null || c.abap.wpTable() == null) {
                return DashboardJson.unavailable("No workprocess snapshot has been collected");
            }
            JsonNode history = DashboardJson.MAPPER.readTree(c.abap.wpTable().history(0));
            List<JsonNode> utilization = new ArrayList<>();
            history.path("history").forEach(utilization::add);
            utilization.sort(Comparator.comparingLong(value -> value.path("t").asLong()));
            ArrayNode points = DashboardJson.arr();
            ArrayNode items = DashboardJson.arr();
            int[] utilizationValues = new int[6];
            for (JsonNode old : utilization) {
                String[] parts = old.path("u").asText().split("-");
                ObjectNode point = DashboardJson.obj("time", old.path("t").asLong());
                for (int i = 0; i < 6; i++) {
                    // Missing positions become 0. A non-numeric part throws, and safe turns that
                    // into an error section.
                    utilizationValues[i] = i < parts.length ? Integer.parseInt(parts[i]) : 0;
                    point.put(WP_FIELDS[i], utilizationValues[i]);
                }
                points.add(point);
            }

            long snapshotAt = history.path("last").asLong();
            // A zero last-snapshot time gives unavailable even when history points exist.
            if (snapshotAt == 0) return DashboardJson.unavailable("No workprocess snapshot has been collected");
            int[] total = new int[6];
            int[] busy = new int[6];
            for (JsonNode process : DashboardJson.MAPPER.readTree(c.abap.wpTable().processes()).path("processes")) {
                String type = process.path("type").asText();
                // Several type codes map to one slot: BTC or BGD to batch, UPD2 or UP2 to the
                // second update slot, SP0 or SPO to spool. Any other type is left out of the
                // counts.
                int index = type.equals("DIA") ? 0 : type.equals("BTC") || type.equals("BGD") ? 1
                    : type.equals("UPD") ? 2 : type.equals("UPD2") || type.equals("UP2") ? 3
                    : type.equals("SP0") || type.equals("SPO") ? 4 : type.equals("ENQ") ? 5 : -1;
                if (index < 0) continue;
                total[index]++;
                // Any status other than "Waiting" counts as busy.
                if (!process.path("status").asText().equals("Waiting")) busy[index]++;
            }

            int processTotal = 0;
            int processBusy = 0;
            for (int i = 0; i < 6; i++) {
                processTotal += total[i];
                processBusy += busy[i];
                items.add(DashboardJson.obj("label", WP_NAMES[i], "total", total[i], "busy", busy[i], "utilization", utilizationValues[i]));
            }

            ObjectNode r = DashboardJson.section(DashboardJson.obj("items", items, "points", points, "total", processTotal, "busy", processBusy, "dailyPeaks", DashboardJson.arr(), "unit", "%"), snapshotAt, source(c), "Last 100 collected samples");
            // The snapshot is marked stale when RFC is disconnected or it is more than 120000 ms
            // (two minutes) old.
            if (!c.abap.rfcConnected() || System.currentTimeMillis() - snapshotAt > 120000L) {
                r.put("status", "stale");
            }
            return r;
        });
    }

    /**
     * One row per day over the last seven days with the maximum utilization per type. The sp0
     * column feeds the spool field, and sourceAt is the newest lastupdate.
     */
    private static ObjectNode workProcessPeaks(DashboardContext c) {
        return safe(() -> {
            GenericTable t = c.manager.dbSAPWP.getData("select day,dia,btc,upd,upd2,sp0,enq,lastupdate from srsap_wp_daily_max_utilization where sid=? and iid=? and day>=? order by day", c.system.id, c.abap.id, sinceDay());
            check(t);
            ArrayNode a = DashboardJson.arr();
            long max = 0;
            while (t.next()) {
                a.add(DashboardJson.obj("label", calendar(t.getString("day")), "dia", t.getInt("dia"), "btc", t.getInt("btc"), "upd", t.getInt("upd"), "upd2", t.getInt("upd2"), "spool", t.getInt("sp0"), "enq", t.getInt("enq")));
                max = Math.max(max, t.getLong("lastupdate"));
            }
            return DashboardJson.section(a, max, source(c), "Last 7 calendar days");
        });
    }

    /**
     * Uses five queries over the stored jobs for the last seven days, limited to status F, counted
     * as finished, and A, counted as cancelled. A failure in any query is thrown by check and
     * becomes an error section through safe.
     */
    private static ObjectNode jobs(DashboardContext c) {
        return safe(() -> {
            GenericTable days = c.manager.dbJobs.getData("select enddate,status,count(*) n,max(saved) saved from srj_jobs where sid=? and removed=0 and enddate>=? and status in ('F','A') group by enddate,status order by enddate", c.system.id, sinceDay());
            check(days);
            Map<String, long[]> byDay = new TreeMap<>();
            long finished = 0, cancelled = 0, saved = 0;
            while (days.next()) {
                long n = days.getLong("n");
                boolean done = days.getString("status").equals("F");
                // Slot 0 of each day counts finished jobs, slot 1 cancelled ones.
                byDay.computeIfAbsent(calendar(days.getString("enddate")), k -> new long[2])[done ? 0 : 1] += n;
                if (done) finished += n;
                else cancelled += n;
                saved = Math.max(saved, days.getLong("saved"));
            }
            // With no rows, saved stays 0 and the section is unavailable rather than showing zero
            // counts.
            if (saved == 0) return DashboardJson.unavailable("No completed jobs recorded in the last 7 calendar days");
            ArrayNode points = DashboardJson.arr();
            byDay.forEach((d, v) -> points.add(DashboardJson.obj("label", d, "finished", v[0], "cancelled", v[1])));
            // Buckets duration in seconds: under 60 goes to 0, under 300 to 1, under 900 to 2,
            // under 3600 to 3, anything else to 4, matching the labels below. Example: 420 seconds
            // lands in bucket 2, "5-15m". Rows without a start or with an end before the start are
            // excluded.
            GenericTable bins = c.manager.dbJobs.getData("select case when duration<60 then 0 when duration<300 then 1 when duration<900 then 2 when duration<3600 then 3 else 4 end bucket,status,count(*) n from srj_jobs where sid=? and removed=0 and enddate>=? and status in ('F','A') and started>0 and end>=started and duration>=0 group by bucket,status", c.system.id, sinceDay());
            check(bins);
            long[][] values = new long[5][2];
            while (bins.next()) values[bins.getInt("bucket")][bins.getString("status").equals("F") ? 0 : 1] += bins.getLong("n");
            ArrayNode bin = DashboardJson.arr();
            String[] labels = { "<1m", "1-5m", "5-15m", "15-60m", ">=1h" };
            for (int i = 0; i < 5; i++) bin.add(DashboardJson.obj("label", labels[i], "finished", values[i][0], "cancelled", values[i][1]));
            GenericTable slowestRows = c.manager.dbJobs.getData("select name,duration,delay,status from srj_jobs where sid=? and removed=0 and enddate>=? and status in ('F','A') and started>0 and end>=started and duration>=0 order by duration desc limit 5", c.system.id, sinceDay());
            check(slowestRows);
            ArrayNode slowest = DashboardJson.arr();
            while (slowestRows.next()) slowest.add(DashboardJson.obj("label", slowestRows.getString("name"), "durationSeconds", slowestRows.getLong("duration"), "delaySeconds", Math.max(0, slowestRows.getLong("delay")), "status", slowestRows.getString("status")));
            GenericTable delayedRows = c.manager.dbJobs.getData("select name,duration,delay,status from srj_jobs where sid=? and removed=0 and enddate>=? and status in ('F','A') and started>0 and end>=started and duration>=0 and delay>0 order by delay desc limit 5", c.system.id, sinceDay());
            check(delayedRows);
            ArrayNode delayed = DashboardJson.arr();
            while (delayedRows.next()) delayed.add(DashboardJson.obj("label", delayedRows.getString("name"), "durationSeconds", delayedRows.getLong("duration"), "delaySeconds", delayedRows.getLong("delay"), "status", delayedRows.getString("status")));
            // Only end values that are 14 characters long are used. Characters 9 and 10 are taken
            // as the hour, and the label combines the end date with that hour.
            GenericTable hourRows = c.manager.dbJobs.getData("select enddate,substr(cast(end as text),9,2) hour,status,count(*) n from srj_jobs where sid=? and removed=0 and enddate>=? and status in ('F','A') and length(cast(end as text))=14 group by enddate,hour,status order by enddate,hour", c.system.id, sinceDay());
            check(hourRows);
            Map<String, long[]> byHour = new TreeMap<>();
            while (hourRows.next()) byHour.computeIfAbsent(calendar(hourRows.getString("enddate")) + " " + hourRows.getString("hour") + ":00", k -> new long[2])[hourRows.getString("status").equals("F") ? 0 : 1] += hourRows.getLong("n");
            ArrayNode hours = DashboardJson.arr();
            byHour.forEach((hour, values1) -> hours.add(DashboardJson.obj("label", hour, "finished", values1[0], "cancelled", values1[1])));
            // successRate is the finished percentage of all counted jobs and is null when both
            // counts are zero.
            return DashboardJson.section(DashboardJson.obj("finished", finished, "cancelled", cancelled, "successRate", finished + cancelled > 0 ? 100d * finished / (finished + cancelled) : null, "points", points, "hourlyPoints", hours, "bins", bin, "slowest", slowest, "delayed", delayed, "periodLabel", "Last 7 calendar days", "note", "Observed completed jobs; collector may trail by 5 minutes; calendar range uses monitoring server date", "timeBasis", "Stored SAP local calendar"), saved, "SAP system", "Last 7 calendar days");
        });
    }

    /**
     * Reads the job table through the RFC table reader for statuses R, Z and Y, and caches the
     * result for one minute. maxRows is 2001, one more than the count limit, so the loop can tell
     * that more than 2000 rows exist.
     */
    private static ObjectNode jobQueue(DashboardContext c) {
        if (c.abap.rfcController() == null) return DashboardJson.unavailable("RFC is unavailable");
        return queued(c, "job-queue", MINUTE,
            callback -> {
                SAPRFCTableReader table = new SAPRFCTableReader(c.abap.rfcController().connector());
                table.table(SAPRFCTables.TBTCO).fields(new String[]{"JOBNAME", "STATUS"}).filter("STATUS IN ('R','Z','Y')").maxRows(2001);
                return new RFCRequest(table, value -> callback.apply(value));
            }, request -> {
                int running = 0;
                int ready = 0;
                int total = 0;
                ArrayNode items = DashboardJson.arr();
                // The 2001st row raises total to 2001 and ends the loop without being counted,
                // which sets truncated to true.
                for (SAPRFCTableRow row; (row = request.tableReader.next()) != null && ++total <= 2000; ) {
                    String status = row.get("STATUS");
                    // Y counts as ready; R and Z both count as running. Only the first five rows
                    // are listed.
                    if (status.equals("Y")) ready++;
                    else running++;
                    if (items.size() < 5) items.add(DashboardJson.obj("label", row.get("JOBNAME"), "status", status.equals("Y") ? "Ready" : "Running"));
                }
                return DashboardJson.section(DashboardJson.obj("running", running, "ready", ready, "truncated", total > 2000, "items", items, "note", total > 2000 ? "At least these counts; query limited to 2,000 jobs" : "Current running and ready jobs"), request.executionEnd, "Configured RFC client", "Current jobs");
            });
    }

    /**
     * Reads three daily sources independently: dumps, update errors and mail errors. A source
     * whose query failed is listed under issues, and its column is null on every day. Hourly
     * points come from update and mail errors only, and the top five dump ids come from a further
     * query that is skipped when it fails.
     */
    private static ObjectNode errors(DashboardContext c) {
        return safe(() -> {
            Map<String, long[]> byDay = new TreeMap<>();
            ArrayNode availabilityIssues = DashboardJson.arr();
            long saved = 0;
            GenericTable[] rows = {
                c.manager.dbSAPRuntimeErrors.getData("select date,sum(total) n,max(saved) saved from srsap_runtimeerror_total where sid=? and date>=? group by date", c.system.id, sinceDay()),
                c.manager.dbSAPUpdateErrors.getData("select date,count(*) n,max(saved) saved from srsap_update_errors where sid=? and date>=? group by date", c.system.id, sinceDay()),
                c.manager.dbSAPMailErrors.getData("select date,count(*) n,max(saved) saved from srsap_mail_errors where sid=? and date>=? group by date", c.system.id, sinceDay())};
            for (int s = 0; s < rows.length; s++) {
                GenericTable t = rows[s];
                if (t.error) {
                    availabilityIssues.add((new String[]{"Dumps unavailable", "Update errors unavailable", "Mail errors unavailable"})[s]);
                    continue;
                }
                while (t.next()) {
                    // Plain assignment is enough here because each source returns one grouped row
                    // per date. Slot s matches the source order in rows.
                    byDay.computeIfAbsent(calendar(t.getString("date")), k -> new long[3])[s] = t.getLong("n");
                    saved = Math.max(saved, t.getLong("saved"));
                }
            }
            ArrayNode a = DashboardJson.arr();
            byDay.forEach((d, v) -> a.add(DashboardJson.obj("label", d, "dumps", rows[0].error ? null : v[0], "updates", rows[1].error ? null : v[1], "mail", rows[2].error ? null : v[2])));
            Map<String, long[]> hourly = new TreeMap<>();
            GenericTable[] hourSources = {
                c.manager.dbSAPUpdateErrors.getData("select date,substr(printf('%06d',time),1,2) hour,count(*) n from srsap_update_errors where sid=? and date>=? group by date,hour order by date,hour", c.system.id, sinceDay()),
                c.manager.dbSAPMailErrors.getData("select date,substr(printf('%06d',time),1,2) hour,count(*) n from srsap_mail_errors where sid=? and date>=? group by date,hour order by date,hour", c.system.id, sinceDay())};
            for (int s = 0; s < hourSources.length; s++) {
                GenericTable t = hourSources[s];
                if (t.error) continue;
                while (t.next())
                    hourly.computeIfAbsent(calendar(t.getString("date")) + " " + t.getString("hour") + ":00", k -> new long[2])[s] += t.getLong("n");
            }
            ArrayNode hours = DashboardJson.arr();
            hourly.forEach((h, v) -> hours.add(DashboardJson.obj("label", h, "updates", hourSources[0].error ? null : v[0], "mail", hourSources[1].error ? null : v[1])));
            GenericTable top = c.manager.dbSAPRuntimeErrors.getData("select errorid,sum(total) n from srsap_runtimeerror_total where sid=? and date>=? group by errorid order by n desc limit 5", c.system.id, sinceDay());
            ArrayNode errorItems = DashboardJson.arr();
            if (!top.error) while (top.next()) errorItems.add(DashboardJson.obj("label", top.getString("errorid"), "value", top.getLong("n")));
            // A zero saved time means no source returned any row. That gives unavailable even when
            // some sources failed.
            if (saved == 0) return DashboardJson.unavailable("No collected error events in this period; collection coverage is unknown");
            ObjectNode result = DashboardJson.section(DashboardJson.obj("points", a, "hourlyPoints", hours, "topErrors", errorItems, "issues", availabilityIssues, "note", "Recorded events; missing days do not prove complete coverage; calendar range uses monitoring server date"), saved, "SAP system", "Last 7 calendar days");
            // When only some sources failed, the data is still shown but marked stale with a
            // general error.
            if (availabilityIssues.size() > 0) {
                result.put("status", "stale");
                result.put("error", "Some error sources are unavailable");
            }
            return result;
        });
    }

    /**
     * (tm/60000)*60000 uses integer division to round each timestamp down to its minute. The
     * newest 720 minute buckets from the last 24 hours are fetched and then re-sorted ascending
     * for charting. A section counts as stale once its newest collection is more than three
     * minutes old.
     */
    private static ObjectNode locks(DashboardContext c) {
        return safe(() -> {
            GenericTable counts = c.manager.dbSAPTableLocks.getData("select (tm/60000)*60000 bucket,max(locks) value,max(tm) collected from sr_sap_table_lock_counts where sid=? and tm>=? group by bucket order by bucket desc limit 720", c.system.id, System.currentTimeMillis() - 86400000L);
            check(counts);
            List<ObjectNode> samples = new ArrayList<>();
            long collected = 0;
            Long latestLock = null;
            while (counts.next()) {
                // Rows arrive newest first, so the first row gives the latest minute's peak lock
                // count.
                if (latestLock == null) latestLock = counts.getLong("value");
                samples.add(DashboardJson.obj("time", counts.getLong("bucket"), "value", counts.getLong("value")));
                collected = Math.max(collected, counts.getLong("collected"));
            }
            samples.sort(Comparator.comparingLong(v -> v.path("time").asLong()));
            ArrayNode points = DashboardJson.arr();
            samples.forEach(points::add);
            GenericTable daily = c.manager.dbSAPTableLocks.getData("select day,max(locks) value,max(tm) collected from sr_sap_table_lock_counts where sid=? and day>=? group by day order by day", c.system.id, sinceDay());
            check(daily);
            ArrayNode peaks = DashboardJson.arr();
            while (daily.next()) {
                peaks.add(DashboardJson.obj("label", calendar(daily.getString("day")), "value", daily.getLong("value")));
                collected = Math.max(collected, daily.getLong("collected"));
            }
            GenericTable logMax = c.manager.dbSAPTableLocks.getData("select max(tm) latest from sr_sap_table_lock_logs where sid=?", c.system.id);
            check(logMax);
            // The age bands and oldest locks come only from the latest logged batch, identified by
            // its timestamp. Whitelisted rows are excluded.
            long ageSnapshot = logMax.next() ? logMax.getLong("latest") : 0;
            ArrayNode ages = DashboardJson.arr();
            ArrayNode oldestLocks = DashboardJson.arr();
            if (ageSnapshot > 0) {
                GenericTable grouped = c.manager.dbSAPTableLocks.getData("select case when seconds<60 then 0 when seconds<300 then 1 when seconds<900 then 2 when seconds<3600 then 3 else 4 end bucket,count(*) n from sr_sap_table_lock_logs where sid=? and tm=? and inwhitelist=0 group by bucket", c.system.id, ageSnapshot);
                check(grouped);
                long[] values = new long[5];
                while (grouped.next()) values[grouped.getInt("bucket")] = grouped.getLong("n");
                String[] labels = {"<1m", "1-5m", "5-15m", "15-60m", ">=1h"};
                for (int i = 0; i < labels.length; i++) ages.add(DashboardJson.obj("label", labels[i], "value", values[i]));
                GenericTable oldest = c.manager.dbSAPTableLocks.getData("select GNAME,seconds from sr_sap_table_lock_logs where sid=? and tm=? and inwhitelist=0 order by seconds desc limit 5", c.system.id, ageSnapshot);
                check(oldest);
                while (oldest.next()) oldestLocks.add(DashboardJson.obj("label", oldest.getString("GNAME"), "ageSeconds", oldest.getLong("seconds")));
                collected = Math.max(collected, ageSnapshot);
            }
            // collected is the newest of the minute samples, the daily peaks and the age snapshot.
            // Zero means nothing has been recorded.
            if (collected == 0) return DashboardJson.unavailable("No lock history or age snapshot has been recorded");
            ObjectNode result = DashboardJson.section(DashboardJson.obj("points", points, "latest", latestLock, "dailyPeaks", peaks, "ageBands", ages, "oldest", oldestLocks, "ageSnapshotAt", ageSnapshot, "observedPositiveOnly", true, "note", "Only positive counts are stored; gaps are unknown. Ages describe the latest recorded batch, not necessarily locks still present."), collected, "SAP system", "24-hour samples / 7-day peaks / latest recorded age snapshot");
            if (System.currentTimeMillis() - collected > 3 * MINUTE) result.put("status", "stale");
            return result;
        });
    }

    /**
     * Sorts the controller's destinations by the larger of ping and logon latency, slowest first,
     * and lists the top 8.
     */
    private static ObjectNode destinations(DashboardContext c) {
        if (c.abap.rfcController() == null) return DashboardJson.unavailable("No RFC destination snapshot");
        List<SAPRFCDestination> values = new ArrayList<>(c.abap.rfcController().destinationChecker().destinations.values());
        if (values.isEmpty()) return DashboardJson.unavailable("No monitored RFC destinations collected");
        values.sort(Comparator.comparingLong((SAPRFCDestination v) -> Math.max(v.pingLatency, v.logonLatency)).reversed());
        int ok = 0, bad = 0, unknown = 0;
        long snapshot = 0;
        ArrayNode top = DashboardJson.arr();
        for (SAPRFCDestination v : values) {
            // A check counts only when it is enabled and has run, shown by a timestamp above 0. A
            // destination with neither check is unknown. One failing check makes it error, and
            // otherwise it is healthy.
            boolean pingChecked = v.checkPing && v.lastPing > 0;
            boolean logonChecked = v.checkLogon && v.lastLogon > 0;
            String status;
            if (!pingChecked && !logonChecked) {
                unknown++;
                status = "unknown";
            } else if ((pingChecked && !v.pingSuccess) || (logonChecked && !v.logonSuccess)) {
                bad++;
                status = "error";
            } else {
                ok++;
                status = "healthy";
            }
            long checked = Math.max(v.lastPing, v.lastLogon);
            snapshot = Math.max(snapshot, checked);
            // The listed value is the larger latency among the checks that ran, or null when none
            // ran.
            if (top.size() < 8) top.add(DashboardJson.obj("label", v.name, "value", pingChecked || logonChecked ? Math.max(pingChecked ? v.pingLatency : 0, logonChecked ? v.logonLatency : 0) : null, "status", status, "sourceAt", checked));
        }
        return DashboardJson.section(DashboardJson.obj("healthy", ok, "failed", bad, "unchecked", unknown, "items", top, "unit", "ms"), snapshot, "Configured RFC destinations", "Latest collected checks");
    }

    /**
     * Finds the newest user snapshot by its change time, then counts valid dialog (A) and service
     * (S) accounts that are not whitelisted. Locked accounts are counted only as locked. Unlocked
     * accounts with at least 10 inactive days count as inactive and are split by type.
     */
    private static ObjectNode users(DashboardContext c) {
        return safe(() -> {
            GenericTable latest = c.manager.dbSAP.getData("select max(changed) changed from sr_sap_users where sid=?", c.system.id);
            check(latest);
            long changed = latest.next() ? latest.getLong("changed") : 0;
            if (changed == 0) return DashboardJson.unavailable("No collected user snapshot is available");
            GenericTable t = c.manager.dbSAP.getData("select type,locked,inactivedays,name from sr_sap_users u where sid=? and changed=? and valid=1 and type in ('A','S') and not exists (select 1 from sap_white_list w where w.sid=u.sid and w.value=u.name and w.app='inactiveusers')", c.system.id, changed);
            check(t);
            long inactive = 0, inactiveService = 0, locked = 0;
            while (t.next()) {
                if (t.getBoolean("locked")) locked++;
                else if (t.getLong("inactivedays") >= 10) {
                    if (t.getString("type").equals("A")) inactive++;
                    else inactiveService++;
                }
            }
            return DashboardJson.section(DashboardJson.obj("inactive", inactive + inactiveService, "inactiveDialog", inactive, "inactiveService", inactiveService, "lockedValid", locked, "thresholdDays", 10, "note", "Valid dialog/service accounts; whitelist excluded; latest collected snapshot. Source client was not recorded by the collector."), changed, "User snapshot; source client not recorded", "Latest user snapshot");
        });
    }

    /**
     * Sorts the list returned by the trust manager by expiry, soonest first. Days are
     * floor-divided, so an expiry 1.5 days ago gives -2 (expired) and 29.9 days ahead gives 29
     * (expiring within 30). The top five soonest are listed, falling back to the description when
     * the common name is blank.
     */
    private static ObjectNode certificates(DashboardContext c) {
        if (c.abap.rfcController() == null) return DashboardJson.unavailable("No certificate snapshot");
        List<SAPTrustManagerCertificate> values = c.abap.rfcController().trustManager().certificates();
        if (values == null || values.isEmpty()) return DashboardJson.unavailable("No certificate snapshot collected");
        values.sort(Comparator.comparingLong(v -> v.validTo));
        int expired = 0, expiring = 0;
        ArrayNode top = DashboardJson.arr();
        long now = System.currentTimeMillis();
        for (SAPTrustManagerCertificate v : values) {
            long days = Math.floorDiv(v.validTo - now, 86400000L);
            if (days < 0) expired++;
            else if (days <= 30) expiring++;
            if (top.size() < 5) top.add(DashboardJson.obj("label", v.commonName.isBlank() ? v.pseDescription : v.commonName, "days", days, "expiresAt", v.validTo));
        }
        return DashboardJson.section(DashboardJson.obj("total", values.size(), "expired", expired, "expiring", expiring, "items", top, "note", "Cached certificate snapshot; collector timestamp unavailable"), 0, source(c), "Expiry within 30 days");
    }

    /**
     * Reads user-to-profile rows for SAP_ALL and SAP_NEW through the RFC table reader and skips
     * whitelisted users. Sets dedupe users, so a user holding both profiles counts once in total
     * and once in each profile count.
     */
    private static ObjectNode adminUsers(DashboardContext c) {
        if (c.abap.rfcController() == null) return DashboardJson.unavailable("RFC is unavailable");
        String client = configuredClient(c);
        return queued(c, "admin-users", RFC_TTL,
            callback -> {
                SAPRFCTableReader table = new SAPRFCTableReader(c.abap.rfcController().connector());
                table.table(SAPRFCTables.UST04).fields(new String[]{"BNAME", "PROFILE"}).filter("PROFILE IN ('SAP_ALL','SAP_NEW')").maxRows(0);
                return new RFCRequest(table, value -> callback.apply(value));
            }, request -> {
                Set<String> both = new HashSet<>(), all = new HashSet<>(), created = new HashSet<>();
                for (SAPRFCTableRow row; (row = request.tableReader.next()) != null; ) {
                    String user = row.get("BNAME");
                    if (c.system.whiteList.exist("users_with_admin_profile", user)) continue;
                    both.add(user);
                    if (row.get("PROFILE").equals("SAP_ALL")) all.add(user);
                    if (row.get("PROFILE").equals("SAP_NEW")) created.add(user);
                }
                return DashboardJson.section(DashboardJson.obj("total", both.size(), "sapAll", all.size(), "sapNew", created.size()), request.executionEnd, client + "; whitelist excluded", "Current profile assignments");
            });
    }

    /**
     * Counts users per license classification. Only the first row for each user is counted, blank
     * classifications become "Unclassified", and the TreeMap orders the items by classification
     * code.
     */
    private static ObjectNode licenses(DashboardContext c) {
        String client = configuredClient(c);
        return function(c, "user-licenses", SAPRFCFunctions.SLIM_IF_LIST_USERTYPES, request -> {
            JCoTable table = request.function.table("SLIM_USR_TYPE_LIST");
            if (table == null) return DashboardJson.unavailable("User license classification is unavailable");
            Map<String, Long> values = new TreeMap<>();
            Set<String> users = new HashSet<>();
            for (int i = 0; i < table.getNumRows(); i++) {
                table.setRow(i);
                String user = table.getString("BNAME");
                String license = table.getString("LIC_TYPE");
                if (!users.add(user)) continue;
                if (license.isBlank()) license = "Unclassified";
                values.put(license, values.getOrDefault(license, 0L) + 1);
            }
            ArrayNode output = DashboardJson.arr();
            values.forEach((label, n) -> output.add(DashboardJson.obj("label", label, "value", n)));
            return DashboardJson.section(DashboardJson.obj("items", output, "total", users.size(), "note", "SAP license classification codes"), request.executionEnd, client, "Current license classification");
        }, new String[]{"SLIM_USR_TYPE_LIST"});
    }

    /**
     * Produces the source label for RFC-read admin sections. A null or blank client yields a
     * fallback text instead of a number.
     */
    private static String configuredClient(DashboardContext c) {
        String value = c.abap.rfc().getData().client;
        return value == null || value.isBlank() ? "Configured RFC client (number unavailable)" : "RFC client " + value;
    }
}
