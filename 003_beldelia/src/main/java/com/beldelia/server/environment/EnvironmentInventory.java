/*
 * Reads environment codes for hosts, systems, instances and databases, and changes one item's
 * code, filtering both by the caller's group rights. list and update first build a map from host
 * to system groups out of live system-host links. They then read rows per kind and drop rows whose
 * own group, or whose host's groups, the user may not see. update re-reads the single item under a
 * lock on the manager, writes the code to the database or through the Host object, and then
 * mirrors it into the cached object via committed. SystemEnvironmentAssignment reuses list and
 * committed for its batch writes.
 */
package com.beldelia.server.environment;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EnvironmentInventory {
    /**
     * The order sets the key order of list's result; each string is also the table name for its
     * kind, except hosts, which are stored in units.
     */
    public static final List<String> KINDS = List.of("hosts", "systems", "instances", "databases");

    private final RequestContainer api;

    public EnvironmentInventory(RequestContainer api) {
        this.api = api;
    }

    /**
     * Throws rather than returning a JSON error when nobody is logged in. Passing id 0 makes read
     * load every live row of each kind, and all four reads share one host-group map.
     */
    public Map<String, List<Item>> list() {
        User user = api.getUser();
        if (user == null) throw new IllegalArgumentException("Please login");
        Map<Integer, Set<Integer>> hostGroups = hostGroups();
        Map<String, List<Item>> out = new LinkedHashMap<>();
        for (String kind : KINDS) out.put(kind, read(kind, 0, user, hostGroups));
        return out;
    }

    /**
     * Bad input yields a JSON error string rather than an exception. The caller needs the ADD
     * right, kind must be in KINDS, id must be positive, and environment must be PRD, QAS or DEV,
     * so UNK can never be assigned.
     */
    public String update(String kind, int id, String environment) {
        User user = api.getUser();
        if (user == null || !api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
        if (!KINDS.contains(kind) || id <= 0) return JsonUtils.error("Incorrect parameter");
        if (!EnvironmentCode.assignable(environment)) return JsonUtils.error("Select an environment.", "field", "environment");

        // Holding the manager lock across the visibility check, the write and the in-memory update
        // stops another block synchronized on the manager from running between these steps.
        synchronized (api.manager) {
            // Reading the single row through the same filters as list means an item the user
            // cannot see gets the same error as a missing or removed one.
            List<Item> visible = read(kind, id, user, hostGroups());
            if (visible.isEmpty()) return JsonUtils.error("Item is unavailable or access is denied.");
            if ("hosts".equals(kind)) {
                Host host = api.manager.hosts.get(id);
                // A host held by the manager saves through its own setEnvironment; only a host
                // absent from the manager falls through to the direct SQL below.
                if (host != null) return host.setEnvironment(environment) ? JsonUtils.success("environment", environment) : JsonUtils.error("Could not save the environment.");
            }
            // Table and column come only from a kind already checked against KINDS: hosts map to
            // units.hostenvironment, and every other kind maps to its own table's environment
            // column.
            String table = "hosts".equals(kind) ? "units" : kind;
            String column = "hosts".equals(kind) ? "hostenvironment" : "environment";
            if (api.db.executeBlocked("UPDATE "+table+" SET "+column+"=? WHERE id=? AND removed=0", environment, id).error) return JsonUtils.error("Could not save the environment.");
            // The cached object changes only after the database write succeeds, so a failed write
            // leaves memory as it was.
            committed(kind, id, environment);
            return JsonUtils.success("environment", environment);
        }
    }

    /**
     * Package-private so that SystemEnvironmentAssignment can call it after its batch write. Hosts
     * go through environmentCommitted, while other kinds have their field assigned directly;
     * objects missing from the manager and unknown kinds are skipped without error.
     */
    void committed(String kind, int id, String environment) {
        switch (kind) {
            case "hosts" -> {
                Host host = api.manager.hosts.get(id);
                if (host != null) host.environmentCommitted(environment);
            }
            case "systems" -> {
                SAPSystem system = api.manager.systems.get(id);
                if (system != null) system.environment = environment;
            }
            case "instances" -> {
                Instance instance = api.manager.instances.get(id);
                if (instance != null) instance.environment = environment;
            }
            case "databases" -> {
                SRDatabase database = api.manager.databases.get(id);
                if (database != null) database.environment = environment;
            }
        }
    }

    /**
     * Maps each host id to the group ids of the live systems linked to it, so a host on systems in
     * groups 3 and 7 maps to {3,7}. Hosts with no live link do not appear in the map.
     */
    private Map<Integer, Set<Integer>> hostGroups() {
        Map<Integer, Set<Integer>> out = new HashMap<>();
        GenericTable rows = api.db.getData("SELECT sh.hostid,s.gid FROM systemhosts sh JOIN systems s ON s.id=sh.sid WHERE sh.removed=0 AND s.removed=0");
        check(rows);
        while (rows.next()) out.computeIfAbsent(rows.getInt("hostid"), ignore -> new HashSet<>()).add(rows.getInt("gid"));
        return out;
    }

    /**
     * An id of 0 reads every live row, and a positive id adds an id filter. Every query returns
     * the same seven columns, so one loop can build all the Items.
     */
    private List<Item> read(String kind, int id, User user, Map<Integer, Set<Integer>> hostGroups) {
        String sql = switch (kind) {
            // Hosts carry no group of their own, so gid is 0 and hostid is the host's own id;
            // their visibility rests only on the groups of their linked systems.
            case "hosts" -> "SELECT u.id,u.name,u.alias AS description,u.ip AS context,u.hostenvironment AS environment,0 AS gid,u.id AS hostid FROM units u WHERE u.removed=0";
            case "systems" -> "SELECT u.id,u.code AS name,u.name AS description,u.code AS context,u.environment,u.gid,0 AS hostid FROM systems u WHERE u.removed=0 AND u.id>0";
            // Name falls back to inr when it is blank. COALESCE makes a missing host or system
            // join yield empty text in the context rather than null.
            case "instances" -> "SELECT u.id,COALESCE(NULLIF(u.name,''),u.inr) AS name,u.inr AS description,COALESCE(h.name,'') || ' / ' || COALESCE(s.code,'') AS context,u.environment,COALESCE(s.gid,0) AS gid,u.hostid FROM instances u LEFT JOIN units h ON h.id=u.hostid LEFT JOIN systems s ON s.id=u.sid AND s.removed=0 WHERE u.removed=0";
            case "databases" -> "SELECT u.id,u.name,u.alias AS description,COALESCE(h.name,'') || ' / ' || COALESCE(s.code,'') || ' / ' || COALESCE(u.typename,'') AS context,u.environment,COALESCE(s.gid,0) AS gid,u.hostid FROM databases u LEFT JOIN units h ON h.id=u.hostid LEFT JOIN systems s ON s.id=u.sid AND s.removed=0 WHERE u.removed=0";
            default -> throw new IllegalArgumentException("Incorrect parameter");
        };
        GenericTable rows = id > 0 ? api.db.getData(sql + " AND u.id=?", id) : api.db.getData(sql);
        check(rows);
        List<Item> out = new ArrayList<>();
        while (rows.next()) {
            // Every kind except hosts must pass its own group, and every kind except systems must
            // pass its host's group set. An instance with gid 5 on a host mapped to {3} is kept
            // only if groupAllowed accepts both 5 and the set {3}.
            if (!"hosts".equals(kind) && !user.groupAllowed(rows.getInt("gid"))) continue;
            if (!"systems".equals(kind) && !user.groupAllowed(hostGroups.getOrDefault(rows.getInt("hostid"), Set.of()))) continue;
            // Null text columns become empty strings, and stored codes are normalized, so an
            // unrecognised value shows as UNK.
            out.add(new Item(kind, rows.getInt("id"), text(rows,"name"), text(rows,"description"), text(rows,"context"), EnvironmentCode.normalize(rows.getString("environment"))));
        }
        // Sorts by name case-insensitively, with id breaking ties, so equal names still come out
        // in a stable order.
        out.sort(Comparator.comparing(Item::name, String.CASE_INSENSITIVE_ORDER).thenComparingInt(Item::id));
        return out;
    }

    private static String text(GenericTable rows, String column) { String value = rows.getString(column); return value == null ? "" : value; }
    /**
     * A query error becomes an exception here, unlike the JSON errors that update returns.
     */
    private static void check(GenericTable rows) { if (rows.error) throw new IllegalStateException("Could not load environments."); }

    public record Item(String kind, int id, String name, String description, String context, String environment) {}
}
