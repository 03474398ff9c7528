package com.beldelia.server.reporting;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CcmsHostMapping
 *
 * Persisted, operator-confirmed mapping between managed hosts and CCMS contexts. Without a saved
 * mapping, a context is only applied when exactly one candidate matches the host or instance.
 */
public final class CcmsHostMapping {
    /** A complete SAP CCMS instance header value parsed into its stable identity parts. */
    public record InstanceName(String host, String system, String number) {}

    /**
     * The host part is greedy, so underscores stay in it. "app_01_ABC_00" gives host "app_01",
     * system "ABC" and number "00". The system must be exactly three letters or digits, and the
     * number exactly two digits.
     */
    private static final Pattern INSTANCE_NAME = Pattern.compile("^(.+)_([A-Za-z0-9]{3})_([0-9]{2})$");
    /**
     * This is applied to the normalized host, which is lowercased with one trailing dot removed.
     * Underscore and colon are allowed only in the first label.
     */
    private static final Pattern HOST_CONTEXT = Pattern.compile("[a-z0-9_:-]+(?:\\.[a-z0-9-]+)*");

    /** Parses the SAP CCMS context form host_SID_instanceNumber. */
    public static InstanceName parseInstanceName(String value) {
        Matcher m = INSTANCE_NAME.matcher(value == null ? "" : value.trim());
        // A null or unmatched value yields null, as does a host part that is not host-like. The
        // returned host keeps its original case; sameHost normalizes it when comparing.
        return m.matches() && HOST_CONTEXT.matcher(normalize(m.group(1))).matches()
                ? new InstanceName(m.group(1), m.group(2), m.group(3)) : null;
    }

    /** One CCMS monitoring system/context pair. */
    public record Context(String system, String name) {
        /** Validates generic lengths without imposing one SAP release's object-name grammar. */
        public Context {
            String safeSystem = Objects.requireNonNull(system).trim();
            String safeName = Objects.requireNonNull(name).trim();
            // The system may be empty but the name may not. Fields are stored trimmed, so record
            // equality and HashSet lookups compare the trimmed values.
            if (safeSystem.length() > 40 || safeName.isBlank() || safeName.length() > 160
                    || safeSystem.indexOf(0) >= 0 || safeName.indexOf(0) >= 0)
                throw new IllegalArgumentException("Invalid CCMS context");
            system = safeSystem;
            name = safeName;
        }

        public Map<String, Object> json() { return Map.of("system", system, "name", name); }
    }

    /** A persisted operator-selected CCMS context for one logical SAP instance. */
    public record Saved(int instance, int host, int system, Context context) {}

    /** Result of dynamic matching before operator review. */
    public record Match(Context context, String reason) {
        public boolean accepts(Context candidate) { return context != null && context.equals(candidate); }
        /**
         * Success reasons such as "explicit" or "sap_host" produce no detail text.
         */
        public String detail() {
            return switch (reason) {
                case "ambiguous" -> "Several CCMS contexts match this host. Select the correct context in CCMS host mapping.";
                case "saved_missing" -> "The selected CCMS context is no longer available. Review CCMS host mapping.";
                case "no_contexts" -> "Waiting for CCMS resource discovery.";
                case "unmatched" -> "No CCMS context matches the configured or SAP-reported host. Review CCMS host mapping.";
                default -> "";
            };
        }
    }

    private final DatabaseSQLite database;
    private final ConcurrentHashMap<Integer, Saved> saved = new ConcurrentHashMap<>();

    public CcmsHostMapping(DatabaseSQLite database) {
        this.database = database;
        if (database.executeStructuralQuery("CREATE TABLE IF NOT EXISTS reporting_ccms_mapping(instance_id INTEGER PRIMARY KEY,host_id INTEGER NOT NULL,system_id INTEGER NOT NULL,ccms_system TEXT NOT NULL,ccms_context TEXT NOT NULL,updated_ms INTEGER NOT NULL)").error)
            throw new IllegalStateException("Cannot create CCMS mappings");
        GenericTable rows = database.getData("SELECT instance_id,host_id,system_id,ccms_system,ccms_context FROM reporting_ccms_mapping");
        if (rows.error) throw new IllegalStateException("Cannot read CCMS mappings");
        while (rows.next()) {
            // Stored rows go through Context validation, so an invalid row aborts construction.
            Saved mapping = new Saved(rows.getInt("instance_id"), rows.getInt("host_id"), rows.getInt("system_id"), new Context(rows.getString("ccms_system"), rows.getString("ccms_context")));
            saved.put(mapping.instance(), mapping);
        }
    }

    /** Returns the saved context only when it still belongs to the same monitored host and system. */
    public Context get(int instance, int host, int system) {
        Saved mapping = saved.get(instance);
        // A mapping whose instance now reports another host or system is ignored but kept.
        return mapping == null || mapping.host() != host || mapping.system() != system ? null : mapping.context();
    }

    /** Persists a complete target or removes the mapping when no context is given. */
    public synchronized void save(int instance, int host, int system, Context context) {
        if (instance < 1 || host < 1 || system < 1) throw new IllegalArgumentException("Invalid CCMS mapping target");
        // The database is written first and the cache changes only after success, so the cache
        // never holds a row the database refused. The upsert on instance_id keeps at most one
        // mapping per instance.
        if ((context == null
                ? database.executeBlocked("DELETE FROM reporting_ccms_mapping WHERE instance_id=?", instance)
                : database.executeBlocked("INSERT INTO reporting_ccms_mapping VALUES(?,?,?,?,?,?) ON CONFLICT(instance_id) DO UPDATE SET host_id=excluded.host_id,system_id=excluded.system_id,ccms_system=excluded.ccms_system,ccms_context=excluded.ccms_context,updated_ms=excluded.updated_ms", instance, host, system, context.system(), context.name(), System.currentTimeMillis())).error)
            throw new IllegalStateException("Could not save CCMS host mapping");
        if (context == null) saved.remove(instance);
        else saved.put(instance, new Saved(instance, host, system, context));
    }

    /**
     * Compares configured and SAP hostnames. A fully qualified name and its short host label match,
     * but addresses never match by suffix and unrelated hosts never merely share one label.
     */
    public static boolean sameHost(String left, String right) {
        String a = normalize(left), b = normalize(right);
        if (a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b)) return true;
        if (address(a) || address(b)) return false;
        // Two different dotted names never match, for example "app01.a.example" and
        // "app01.b.example".
        if (a.contains(".") && b.contains(".")) return false;
        // Here one side is a short name. "App01.Corp.Example." and "app01" both reduce to "app01"
        // and match.
        return a.split("\\.")[0].equals(b.split("\\.")[0]);
    }

    private static String normalize(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Only one trailing dot is removed.
        return normalized.endsWith(".") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    private static boolean address(String value) {
        return value.indexOf(':') >= 0 || value.matches("[0-9.]+");
    }

    /** Resolves one unmapped context without forcing an automatic guess. */
    public static Match resolve(Collection<Context> available, String hostname, String sapHostname, Context saved) {
        // Without a SAP system or instance, contexts named host_SID_NN never match, so only
        // host-named contexts can be found.
        return resolve(available, hostname, sapHostname, "", "", saved);
    }

    /**
     * A saved operator mapping wins (or is reported as missing when its context is gone). Otherwise
     * exactly one context must match by SAP host, configured host or SAP instance context.
     * Missing or multiple candidates are guesses and therefore are not applied.
     */
    public static Match resolve(Collection<Context> available, String hostname, String sapHostname, String sapSystem, String sapInstance, Context saved) {
        // Duplicates in the input collapse, so a context listed twice does not count as ambiguous.
        Set<Context> contexts = new HashSet<>(available);
        // A saved mapping wins before any dynamic matching, even when no contexts are available.
        // Its reason is then "saved_missing" rather than "no_contexts".
        if (saved != null) return new Match(contexts.contains(saved) ? saved : null, contexts.contains(saved) ? "explicit" : "saved_missing");
        if (contexts.isEmpty()) return new Match(null, "no_contexts");
        String system = sapSystem == null ? "" : sapSystem.trim(), instance = sapInstance == null ? "" : sapInstance.trim();
        List<Context> candidates = contexts.stream()
                .filter(context -> !matchReason(context, hostname, sapHostname, system, instance).isEmpty())
                .toList();
        return candidates.size() == 1
                ? new Match(candidates.get(0), matchReason(candidates.get(0), hostname, sapHostname, system, instance))
                : new Match(null, candidates.isEmpty() ? "unmatched" : "ambiguous");
    }

    private static String matchReason(Context context, String hostname, String sapHostname, String sapSystem, String sapInstance) {
        // With a known SAP system, the context's system must equal it, ignoring case. An unknown
        // SAP system skips this check.
        if (!sapSystem.isEmpty() && !sapSystem.equalsIgnoreCase(context.system())) return "";
        InstanceName parsed = parseInstanceName(context.name());
        if (parsed != null) {
            // Instance-form names need a known SID and the exact instance string, so "0" does not
            // match "00".
            if (sapSystem.isEmpty() || !sapSystem.equalsIgnoreCase(parsed.system()) || !sapInstance.equals(parsed.number())) return "";
            return sameHost(parsed.host(), hostname) || sameHost(parsed.host(), sapHostname) ? "sap_instance" : "";
        }
        // Names that are neither in instance form nor host-like never match.
        if (!HOST_CONTEXT.matcher(normalize(context.name())).matches()) return "";
        // The SAP-reported host is tried first, so it decides the reason when both hosts match.
        if (sameHost(context.name(), sapHostname)) return "sap_host";
        if (sameHost(context.name(), hostname)) return "configured_host";
        return "";
    }
}
