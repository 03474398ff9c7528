/*
 * Resolves which systems, hosts, instances and databases a logged-in user may report on, for one
 * system id or, with id 0, for every allowed system. resolve first walks ABAP instances, then each
 * allowed system's hosts, instances and databases. It fills prefixed entity keys (s:, h:, i:, d:),
 * their labels, sorted id sets and a per-system entity set. json saves only the id sets, and
 * authorizeSaved later re-checks those ids against the user's group access.
 */
package com.beldelia.server.reporting;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Authorized report targets of one SAP system or of the whole landscape. */
public final class ReportScope {
    /**
     * True only when resolved with sid 0.
     */
    public boolean landscape;
    public final List<Map<String, Object>> systems = new ArrayList<>();
    public final Set<String> entities = new TreeSet<>();
    public final Map<String, String> labels = new TreeMap<>();
    public final Set<Integer> systemIds = new TreeSet<>(), hostIds = new TreeSet<>(),
            instanceIds = new TreeSet<>(), databaseIds = new TreeSet<>();

    public static ReportScope resolve(RequestContainer container, int sid) {
        if (container.getUser() == null) throw new IllegalArgumentException("Please login");
        ReportScope scope = new ReportScope();
        scope.landscape = sid == 0;
        var instances = container.manager.instances.getList(sid, 0L, false);
        // Sorting by id fixes the order in which instances are visited.
        instances.sort(Comparator.comparingInt(i -> i.id));
        // Authorized ABAP host/instance pairs, grouped per system.
        Map<Integer, Set<String>> systemEntities = new TreeMap<>();
        for (Instance instance : instances) {
            var system = instance.system(); var host = instance.host();
            // An instance is admitted only if it is ABAP, has a system and a host, and the user's
            // groups allow the system, the instance and the host.
            if (!instance.abap || system == null || host == null || !container.getUser().groupAllowed(Integer.valueOf(system.gid))
                    || !container.getUser().groupAllowed(Integer.valueOf(instance.gid()))
                    || !container.getUser().groupAllowed(host.gidlist())) continue;
            scope.systemIds.add(system.id); scope.hostIds.add(host.id); scope.instanceIds.add(instance.id);
            scope.entities.addAll(List.of("h:" + host.id, "i:" + instance.id));
            scope.labels.put("h:" + host.id, host.name);
            // An instance label joins the system code and the instance number.
            scope.labels.put("i:" + instance.id, system.getCode() + " / " + instance.nr);
            systemEntities.computeIfAbsent(system.id, ignored -> new TreeSet<>())
                    .addAll(List.of("h:" + host.id, "i:" + instance.id));
        }
        // Every authorized system with its authorized hosts, instances and databases.
        for (SAPSystem system : container.manager.systems.getSystems().values()) {
            // With a positive sid only that system passes; sid 0 takes every system whose group is
            // allowed.
            if (sid > 0 && system.id != sid || !container.getUser().groupAllowed(Integer.valueOf(system.gid))) continue;
            // computeIfAbsent keeps the entities from the first pass and adds a set for systems
            // that had no admitted ABAP instance.
            scope.systemIds.add(system.id); var entities = systemEntities.computeIfAbsent(system.id, ignored -> new TreeSet<>());
            entities.add("s:" + system.id); scope.entities.add("s:" + system.id);
            scope.labels.put("s:" + system.id, system.getCode());
            for (Host host : system.getHosts().values()) {
                if (!container.getUser().groupAllowed(host.gidlist())) continue;
                scope.hostIds.add(host.id); entities.add("h:" + host.id); scope.entities.add("h:" + host.id);
                scope.labels.put("h:" + host.id, host.name);
            }
            // Unlike the first pass, this loop has no abap check.
            for (Instance instance : system.instances(false)) {
                Host host = instance.host();
                if (host == null || !container.getUser().groupAllowed(host.gidlist())
                        || !container.getUser().groupAllowed(Integer.valueOf(instance.gid()))) continue;
                scope.instanceIds.add(instance.id); scope.hostIds.add(host.id);
                entities.addAll(List.of("i:" + instance.id, "h:" + host.id));
                scope.entities.addAll(List.of("i:" + instance.id, "h:" + host.id));
                scope.labels.put("i:" + instance.id, system.getCode() + " / " + instance.nr);
                scope.labels.put("h:" + host.id, host.name);
            }
            for (SRDatabase database : system.databases()) {
                Host host = database.host();
                // A database is admitted only if both its own group and its host's groups are
                // allowed.
                if (host == null || !container.getUser().groupAllowed(Integer.valueOf(database.gid))
                        || !container.getUser().groupAllowed(host.gidlist())) continue;
                scope.databaseIds.add(database.id); scope.hostIds.add(host.id);
                entities.addAll(List.of("d:" + database.id, "h:" + host.id));
                scope.entities.addAll(List.of("d:" + database.id, "h:" + host.id));
                scope.labels.put("d:" + database.id, system.getCode() + " / " + database.name);
                scope.labels.put("h:" + host.id, host.name);
            }
        }
        // With a specific sid, its absence here means the system is missing or its group is not
        // allowed.
        if (sid > 0 && !scope.systemIds.contains(sid))
            throw new IllegalArgumentException("SAP system unavailable or access denied");
        // systems follows the ascending order of systemIds, and each entry holds that system's
        // entity set.
        for (int id : scope.systemIds) {
            SAPSystem system = container.manager.systems.get(id);
            scope.systems.add(Map.of("id", Integer.valueOf(id), "name", system.getCode(),
                    "entities", systemEntities.get(Integer.valueOf(id))));
        }
        // Raised when no system passed the filters at all.
        if (scope.systems.isEmpty()) throw new IllegalArgumentException("No accessible systems");
        return scope;
    }

    public Map<String, Object> json() {
        // Only id sets and the landscape flag are saved, with version fixed at 2; entity keys and
        // labels are rebuilt by resolve.
        return Map.of("version", 2, "systemIds", systemIds, "hostIds", hostIds,
                "instanceIds", instanceIds, "databaseIds", databaseIds, "landscape", landscape);
    }

    public String label() {
        // A single-system scope is labelled with the first system's name.
        return landscape ? "Landscape (" + systems.size() + " systems)" : systems.get(0).get("name").toString();
    }

    /** Checks that the user may still access every target of a saved scope. */
    public static void authorizeSaved(RequestContainer container, JsonNode scope) {
        if (container.getUser() == null) throw new IllegalArgumentException("Please login");
        // path yields a missing node for an absent key, so an absent id list checks nothing.
        for (JsonNode value : scope.path("systemIds")) {
            SAPSystem system = container.manager.systems.get(value.asInt());
            // Any one missing or disallowed target rejects the whole saved scope.
            if (system == null || !container.getUser().groupAllowed(Integer.valueOf(system.gid)))
                throw new IllegalArgumentException("Report access denied");
        }
        for (JsonNode value : scope.path("hostIds")) {
            Host host = container.manager.hosts.get(value.asInt());
            if (host == null || !container.getUser().groupAllowed(host.gidlist()))
                throw new IllegalArgumentException("Report access denied");
        }
        for (JsonNode value : scope.path("instanceIds")) {
            Instance instance = container.manager.instances.get(value.asInt());
            // An instance must still have a system and a host, and pass the same three group
            // checks as resolve's first pass, without the abap check.
            if (instance == null || instance.system() == null || instance.host() == null
                    || !container.getUser().groupAllowed(Integer.valueOf(instance.gid()))
                    || !container.getUser().groupAllowed(Integer.valueOf(instance.system().gid))
                    || !container.getUser().groupAllowed(instance.host().gidlist()))
                throw new IllegalArgumentException("Report access denied");
        }
        for (JsonNode value : scope.path("databaseIds")) {
            SRDatabase database = container.manager.databases.get(value.asInt());
            // A database's system is found through its SID field, and that system's group must
            // also be allowed.
            SAPSystem system = database == null ? null : container.manager.systems.get(database.SID);
            if (database == null || database.host() == null || system == null
                    || !container.getUser().groupAllowed(Integer.valueOf(database.gid))
                    || !container.getUser().groupAllowed(database.host().gidlist())
                    || !container.getUser().groupAllowed(Integer.valueOf(system.gid)))
                throw new IllegalArgumentException("Report access denied");
        }
    }
}
