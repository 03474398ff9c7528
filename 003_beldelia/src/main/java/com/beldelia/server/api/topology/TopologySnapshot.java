/*
 * Copies the live registries held by the request's Manager into TopologyData records and passes
 * them, with the user's group check and the current time, to TopologyData.build. text replaces
 * null strings with empty ones. Only active alerts are copied, and each id collection goes into a
 * new HashSet built here.
 */
package com.beldelia.server.api.topology;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beldelia.common.host.SRAlert;
import com.beldelia.server.Manager;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.system.SRGroup;
import com.beldelia.server.user.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class TopologySnapshot {
    static ObjectNode read(RequestContainer request) {
        Manager m = request.manager;
        User user = request.getUser();
        List<TopologyData.SystemInfo> systems = new ArrayList<>();
        List<TopologyData.HostInfo> hosts = new ArrayList<>();
        List<TopologyData.ComponentInfo> components = new ArrayList<>();
        List<TopologyData.AlertInfo> alerts = new ArrayList<>();

        for (SAPSystem s : m.systems.getSystems().values()) {
            SRGroup group = m.groups.get(s.gid);
            // Maintenance counts as on for any value above 0, and a system whose group is not
            // found gets an empty group name.
            systems.add(new TopologyData.SystemInfo(s.id, text(s.getCode()), text(s.name), s.gid,
                    group == null ? "" : text(group.name), new HashSet<>(s.getHosts().keySet()), s.maintenance > 0L));
        }
        for (Host h : m.hosts.all().values()) {
            boolean probe = h.probeConnected();
            // reachable stays null for a host with no recorded activity. probe stays null unless
            // the probe is connected or has been active before, so an unknown state is not
            // reported as false.
            hosts.add(new TopologyData.HostInfo(h.id, text(h.name), text(h.alias), text(h.ip),
                    new HashSet<>(h.gidlist()), h.lastActivity > 0L ? h.reachable() : null,
                    probe || h.lastProbeActivity > 0L ? probe : null, h.lastActivity, h.lastProbeActivity,
                    h.maintenance > 0L));
        }
        for (Instance i : m.instances.all().values()) {
            Host h = i.host();
            // A component without a host gets host id 0, which build treats as no host; healthy
            // stays null until the component has shown activity.
            components.add(new TopologyData.ComponentInfo("instance", i.id, i.SID, h == null ? 0 : h.id,
                    i.gid(), text(i.name), text(i.nr), i.lastActivity > 0L ? i.healthy() : null,
                    i.lastActivity));
        }
        for (SRDatabase d : m.databases.list().values()) {
            Host h = d.host();
            components.add(new TopologyData.ComponentInfo("database", d.id, d.SID, h == null ? 0 : h.id,
                    d.gid, text(d.name), text(d.typeName), d.lastActivity > 0L ? d.healthy() : null,
                    d.lastActivity));
        }
        for (Map.Entry<String, SRAlert> e : m.alerts.alerts().entrySet()) {
            SRAlert a = e.getValue();
            if (a.active()) {
                // The alert type is passed in as the severity.
                alerts.add(new TopologyData.AlertInfo(e.getKey(), a.id, a.SID, a.hostID,
                        a.instanceID, a.dbID, new HashSet<>(a.gids.keySet()), a.type,
                        text(a.message), a.lastActivity));
            }
        }
        // user::groupAllowed serves both as the single-group check for systems and components and
        // as the group-set check for hosts and alerts.
        return TopologyData.build(systems, hosts, components, alerts, user::groupAllowed, user::groupAllowed,
                System.currentTimeMillis());
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
