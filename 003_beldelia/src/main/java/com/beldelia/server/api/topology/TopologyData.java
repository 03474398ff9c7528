/*
 * Turns plain records of systems, hosts, instances, databases and alerts into one Jackson tree for
 * the topology map, keeping only what the two permission predicates allow. build sorts and filters
 * systems and hosts, then links hosts to systems from the system host sets and from components. It
 * then places each alert on the nodes it affects and rolls alert counts and severities up onto
 * every node. Node keys of the form type:id, written by base and ComponentInfo.key, tie alerts,
 * components and links together, so the two formats must stay identical.
 */
package com.beldelia.server.api.topology;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/** Constructs a stable, user-authorized topology graph from BeldeLia's live monitoring registries. */
final class TopologyData {
    static final ObjectMapper JSON = new ObjectMapper();

    record SystemInfo(int id, String code, String name, int groupId, String groupName, Set<Integer> hosts,
                      boolean maintenance) {
    }

    /**
     * reachable and probe are nullable so that an unknown state is not written as false.
     */
    record HostInfo(int id, String name, String description, String ip, Set<Integer> groups, Boolean reachable,
                    Boolean probe, long sourceAt, long probeAt, boolean maintenance) {
    }

    /**
     * In build, a systemId or hostId that is not an output node is written as 0, and healthy may
     * be null.
     */
    record ComponentInfo(String type, int id, int systemId, int hostId, int groupId, String name,
                         String detail, Boolean healthy, long sourceAt) {
        /**
         * Must match the key base writes, because alerts find their component by building
         * instance: or database: plus the id.
         */
        String key() {
            return type + ":" + id;
        }
    }

    /**
     * instanceId or databaseId above 0 names the component the alert belongs to, with the instance
     * taking precedence; severity orders alerts and is rolled up onto nodes.
     */
    record AlertInfo(String key, long id, int systemId, int hostId, long instanceId, int databaseId,
                     Set<Integer> groups, int severity, String message, long sourceAt) {
    }

    /**
     * originalSystems and originalHosts hold every input, allowed or not. Later steps use them to
     * tell a hidden node, whose dependents are dropped, from an id that was never supplied, whose
     * dependents are kept but detached.
     */
    static ObjectNode build(List<SystemInfo> systems, List<HostInfo> hosts, List<ComponentInfo> components,
                            List<AlertInfo> alerts, IntPredicate systemAllowed,
                            Predicate<Set<Integer>> groupsAllowed, long generatedAt) {
        Map<Integer, SystemInfo> originalSystems = new LinkedHashMap<>();
        Map<Integer, HostInfo> originalHosts = new LinkedHashMap<>();
        Map<Integer, ObjectNode> outputSystems = new LinkedHashMap<>();
        Map<Integer, ObjectNode> outputHosts = new LinkedHashMap<>();
        Map<String, ObjectNode> outputComponents = new LinkedHashMap<>();
        Map<Integer, Set<Integer>> systemHosts = new LinkedHashMap<>();
        Map<String, Set<String>> alertsByKey = new LinkedHashMap<>();
        Map<String, ObjectNode> outputAlerts = new LinkedHashMap<>();

        // Systems are filtered by their single group id through systemAllowed; each visible system
        // gets an empty host set for later steps to fill.
        systems.stream().sorted(Comparator.comparing(TopologyData.SystemInfo::code, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(TopologyData.SystemInfo::id))
                .forEach(s -> {
                    originalSystems.put(s.id(), s);
                    if (!systemAllowed.test(s.groupId())) {
                        return;
                    }
                    ObjectNode out = base("system", s.id(), s.name());
                    out.put("code", s.code()).put("groupId", s.groupId()).put("groupName", s.groupName());
                    out.put("maintenance", s.maintenance());
                    outputSystems.put(s.id(), out);
                    systemHosts.put(s.id(), new LinkedHashSet<>());
                });

        // Hosts are filtered on their whole group set through groupsAllowed.
        hosts.stream().sorted(Comparator.comparing(TopologyData.HostInfo::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(TopologyData.HostInfo::id))
                .forEach(h -> {
                    originalHosts.put(h.id(), h);
                    if (!groupsAllowed.test(h.groups())) {
                        return;
                    }
                    ObjectNode out = base("host", h.id(), h.name());
                    out.put("description", h.description()).put("ip", h.ip());
                    out.put("reachable", h.reachable()).put("probe", h.probe());
                    out.put("sourceAt", h.sourceAt()).put("probeAt", h.probeAt());
                    out.put("maintenance", h.maintenance());
                    outputHosts.put(h.id(), out);
                });

        // A system is linked only to hosts it lists that are also visible.
        for (TopologyData.SystemInfo s : systems) {
            if (!outputSystems.containsKey(s.id())) {
                continue;
            }
            for (Integer hostId : s.hosts()) {
                if (outputHosts.containsKey(hostId)) {
                    systemHosts.get(s.id()).add(hostId);
                }
            }
        }

        // A component is dropped when its group is not allowed or when it points at a system or
        // host that exists but is hidden. A component with systemId 7 when no system 7 was
        // supplied is kept, with systemId written as 0.
        components.stream().sorted(Comparator.comparing(TopologyData.ComponentInfo::type)
                        .thenComparing(TopologyData.ComponentInfo::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(TopologyData.ComponentInfo::id))
                .forEach(c -> {
                    if (!systemAllowed.test(c.groupId())) {
                        return;
                    }
                    if (originalSystems.containsKey(c.systemId()) && !outputSystems.containsKey(c.systemId())) {
                        return;
                    }
                    if (originalHosts.containsKey(c.hostId()) && !outputHosts.containsKey(c.hostId())) {
                        return;
                    }
                    ObjectNode out = base(c.type(), c.id(), c.name());
                    out.put("detail", c.detail()).put("healthy", c.healthy()).put("sourceAt", c.sourceAt());
                    int systemId = outputSystems.containsKey(c.systemId()) ? c.systemId() : 0;
                    int hostId = outputHosts.containsKey(c.hostId()) ? c.hostId() : 0;
                    out.put("systemId", systemId).put("hostId", hostId);
                    outputComponents.put(c.key(), out);
                    // Only a component on both a visible system and a visible host adds that host
                    // to the system, on top of the links from the system host sets.
                    if (systemId > 0 && hostId > 0) {
                        systemHosts.get(systemId).add(hostId);
                    }
                });

        // Runs after all links are known. Each host lists the systems that hold it, in sorted
        // system order, and an unlinked host gets an empty array.
        for (ObjectNode host : outputHosts.values()) {
            int hostId = host.path("id").asInt();
            ArrayNode systemIds = host.putArray("systemIds");
            systemHosts.forEach((systemId, ids) -> {
                if (ids.contains(hostId)) {
                    systemIds.add(systemId);
                }
            });
        }

        // Highest severity first, newest first within a severity, then by key, so putIfAbsent
        // below keeps the most severe and newest alert when keys repeat.
        alerts.stream().sorted(Comparator.comparingInt(TopologyData.AlertInfo::severity).reversed()
                        .thenComparing(Comparator.comparingLong(TopologyData.AlertInfo::sourceAt).reversed())
                        .thenComparing(TopologyData.AlertInfo::key))
                .forEach(a -> {
                    if (!groupsAllowed.test(a.groups())) {
                        return;
                    }
                    if (originalSystems.containsKey(a.systemId()) && !outputSystems.containsKey(a.systemId())) {
                        return;
                    }
                    // Unlike the system check, any host id above 0 that is not output drops the
                    // alert, whether that host is hidden or was never supplied.
                    if (a.hostId() > 0 && !outputHosts.containsKey(a.hostId())) {
                        return;
                    }
                    // An alert whose component is not in the output is dropped rather than moved
                    // to its host.
                    String componentKey = a.instanceId() > 0 ? "instance:" + a.instanceId()
                            : a.databaseId() > 0 ? "database:" + a.databaseId() : null;
                    ObjectNode component = componentKey == null ? null : outputComponents.get(componentKey);
                    if (componentKey != null && component == null) {
                        return;
                    }

                    // A component alert counts toward the component, its host and its system; a
                    // host alert counts toward the host and every system linked to it; otherwise
                    // it counts toward a visible system only. An alert with no such node is
                    // skipped. An alert on instance:5 placed on host 2 of system 1 attaches to
                    // instance:5, host:2 and system:1.
                    Set<String> nodeKeys = new LinkedHashSet<>();
                    if (component != null) {
                        nodeKeys.add(componentKey);
                        int hostId = component.path("hostId").asInt();
                        int systemId = component.path("systemId").asInt();
                        if (hostId > 0) {
                            nodeKeys.add("host:" + hostId);
                        }
                        if (systemId > 0) {
                            nodeKeys.add("system:" + systemId);
                        }
                    } else if (a.hostId() > 0) {
                        nodeKeys.add("host:" + a.hostId());
                        systemHosts.forEach((systemId, ids) -> {
                            if (ids.contains(a.hostId())) {
                                nodeKeys.add("system:" + systemId);
                            }
                        });
                    } else if (outputSystems.containsKey(a.systemId())) {
                        nodeKeys.add("system:" + a.systemId());
                    }
                    if (nodeKeys.isEmpty()) {
                        return;
                    }

                    ObjectNode out = JSON.createObjectNode();
                    out.put("key", a.key()).put("id", a.id()).put("severity", a.severity())
                            .put("message", a.message()).put("sourceAt", a.sourceAt());
                    // owner names the single node the alert is about, which directSeverity uses
                    // below.
                    out.put("owner", componentKey != null ? componentKey
                            : a.hostId() > 0 ? "host:" + a.hostId() : "system:" + a.systemId());
                    outputAlerts.putIfAbsent(a.key(), out);
                    for (String nodeKey : nodeKeys) {
                        alertsByKey.computeIfAbsent(nodeKey, ignored -> new LinkedHashSet<>()).add(a.key());
                    }
                });

        // Host ids follow the sorted host order, not the order in which links were added.
        for (ObjectNode system : outputSystems.values()) {
            ArrayNode hostIds = system.putArray("hostIds");
            outputHosts.keySet().stream().filter(systemHosts.get(system.path("id").asInt())::contains)
                    .forEach(hostIds::add);
        }

        List<ObjectNode> allNodes = new ArrayList<>(outputSystems.values());
        allNodes.addAll(outputHosts.values());
        allNodes.addAll(outputComponents.values());
        for (ObjectNode node : allNodes) {
            Set<String> attached = alertsByKey.getOrDefault(node.path("key").asText(), Set.of());
            // The receiver of this method reference is evaluated even for an empty set, so every
            // node gets an alertKeys array, possibly empty.
            attached.forEach(node.putArray("alertKeys")::add);
            // severity is the highest over all attached alerts, or 0 with none. directSeverity
            // counts only alerts owned by this node, so in the example above system:1 gets
            // severity from the instance alert but a directSeverity of 0.
            int severity = attached.stream().mapToInt(key -> outputAlerts.get(key).path("severity").asInt())
                    .max().orElse(0);
            node.put("alerts", attached.size()).put("severity", severity);
            node.put("directSeverity", attached.stream()
                    .filter(key -> node.path("key").asText().equals(outputAlerts.get(key).path("owner").asText()))
                    .mapToInt(key -> outputAlerts.get(key).path("severity").asInt()).max().orElse(0));
        }

        ObjectNode root = JSON.createObjectNode();
        root.put("success", true).put("generatedAt", generatedAt);
        root.set("systems", JSON.valueToTree(outputSystems.values()));
        root.set("hosts", JSON.valueToTree(outputHosts.values()));
        root.set("components", JSON.valueToTree(outputComponents.values()));
        root.set("alerts", JSON.valueToTree(outputAlerts.values()));
        // Components are counted by type, so a component of any other type appears in components
        // but in neither count.
        ObjectNode counts = root.putObject("counts");
        counts.put("systems", outputSystems.size()).put("hosts", outputHosts.size()).put("alerts", outputAlerts.size());
        counts.put("instances", outputComponents.values().stream().filter(n -> "instance".equals(n.path("type").asText())).count());
        counts.put("databases", outputComponents.values().stream().filter(n -> "database".equals(n.path("type").asText())).count());
        return root;
    }

    private static ObjectNode base(String type, int id, String name) {
        return JSON.createObjectNode().put("key", type + ":" + id).put("type", type).put("id", id).put("name", name);
    }
}
