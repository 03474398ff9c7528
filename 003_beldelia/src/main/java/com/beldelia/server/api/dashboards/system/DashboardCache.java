/*
 * Caches prepared dashboard JSON per key in one shared, access-ordered map whose monitor guards
 * every read and write. get runs in three steps: under the lock it returns a fresh copy, returns a
 * loading or stale placeholder while another caller refreshes, or claims the refresh by setting
 * pending; it then runs the loader without the lock; finally, under the lock again, it stores the
 * result and clears pending. Callers always receive deep copies, so they cannot change the stored
 * documents.
 */
package com.beldelia.server.api.dashboards.system;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Bounded, freshness-aware cache for prepared dashboard documents.
 *
 * <p>While one caller refreshes an entry, concurrent callers immediately get a compact loading/stale
 * descriptor.  A failed refresh does not replace a previously successful document. Both the
 * total entry count and per-entry idle lifetime are bounded.</p>
 */
public final class DashboardCache {
    private static final int MAX_ENTRIES = 1_024;
    private static final long IDLE_MS = 30L * 60L * 1_000L;

    /**
     * Access order moves each looked-up entry to the end, so iteration starts at the least
     * recently used entry; prune's eviction loop depends on this.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>(32, 0.75f, true);

    private static final class Entry {
        ObjectNode value;
        long expiresAt;
        long accessedAt;
        boolean pending;
    }

    private DashboardCache() {}

    public static ObjectNode get(final String key, final long ttlMs, final Supplier<ObjectNode> loader) {
        final long now = System.currentTimeMillis();
        final Entry entry;

        synchronized (ENTRIES) {
            prune(now);
            Entry existing = ENTRIES.get(key);

            if (existing == null) {
                // prune has already evicted one idle entry if the map was full, so this is reached
                // only when every entry is pending; then nothing is cached and the caller gets an
                // unavailable document.
                if (ENTRIES.size() >= MAX_ENTRIES)
                    return DashboardJson.unavailable("Dashboard cache is busy; retry shortly.");

                existing = new Entry();
                ENTRIES.put(key, existing);
            }

            entry = existing;
            entry.accessedAt = now;

            if (entry.value != null && now < entry.expiresAt)
                return entry.value.deepCopy();

            // Another caller holds the refresh: return its previous document marked stale, or a
            // "loading" shell with null data, and suggest a retry after two seconds.
            if (entry.pending) {
                final ObjectNode loading = entry.value == null
                    ? DashboardJson.obj("status", "loading", "data", null, "sourceAt", null)
                    : entry.value.deepCopy();

                if (entry.value != null)
                    loading.put("status", "stale");

                loading.put("refreshAfterMs", 2_000);
                return loading;
            }

            // Claiming the refresh before leaving the lock makes later callers take the pending
            // branch instead of running the loader too.
            entry.pending = true;
        }

        ObjectNode fresh;

        try {
            fresh = loader.get();
            if (fresh == null) fresh = DashboardJson.unavailable("No monitoring data is available.");
        } catch (final Exception ignored) {
            fresh = DashboardJson.error("The monitoring source could not be read.");
        }

        final ObjectNode result;
        synchronized (ENTRIES) {
            final String status = fresh.path("status").asText();

            // A failed refresh keeps earlier data that is present and non-null, marked stale and
            // carrying the new error text; with no earlier data the failure itself is stored.
            if (("error".equals(status) || "unavailable".equals(status))
                && entry.value != null && !entry.value.path("data").isNull()
                && !entry.value.path("data").isMissingNode()) {
                final ObjectNode stale = entry.value.deepCopy();
                stale.put("status", "stale");
                stale.put("error", fresh.path("error").asText("Refresh failed."));
                fresh = stale;
            }

            entry.value = fresh.deepCopy();
            entry.pending = false;
            // Expiry counts from the end of the load and is at least one second, so a ttlMs of 0
            // still caches for 1000 ms.
            entry.expiresAt = System.currentTimeMillis() + Math.max(1_000L, ttlMs);
            result = fresh.deepCopy();
        }

        return result;
    }

    private static void prune(final long now) {
        for (final Iterator<Entry> iterator = ENTRIES.values().iterator(); iterator.hasNext(); ) {
            final Entry entry = iterator.next();

            // Pending entries are never removed, since their loader will write back into the same
            // Entry object.
            if (!entry.pending && now - entry.accessedAt > IDLE_MS)
                iterator.remove();
        }

        if (ENTRIES.size() < MAX_ENTRIES)
            return;

        for (final Iterator<Entry> iterator = ENTRIES.values().iterator(); iterator.hasNext(); ) {
            if (!iterator.next().pending) {
                iterator.remove();
                return;
            }
        }
    }
}
