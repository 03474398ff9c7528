/*
 * Resolves one system for the logged-in user and keeps only the hosts, instances and databases the
 * user's groups allow, each list sorted into a stable order. The constructor throws
 * IllegalArgumentException when no user is logged in or the system is missing or denied. It also
 * picks the ABAP instance to use and builds cacheKey from a per-manager number, the system id and
 * every visible member's id. Users who see the same members therefore share one DashboardCache
 * entry, while a different set of visible members gives a different key.
 */
package com.beldelia.server.api.dashboards.system;

import com.beldelia.server.Manager;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Permission-filtered view of one system for dashboard aggregation.
 */
public final class DashboardContext {
    /**
     * Gives each Manager object a small stable number without keeping it alive; access is
     * synchronized because WeakHashMap is not thread-safe.
     */
    private static final Map<Manager, Long> MANAGERS = new WeakHashMap<>();
    private static final AtomicLong NEXT_MANAGER = new AtomicLong();

    public final Manager manager;
    public final SAPSystem system;
    public final Instance abap;
    public final List<Host> hosts;
    public final List<Instance> instances;
    public final List<SRDatabase> databases;
    public final String cacheKey;
    public final boolean isAbap;

    public DashboardContext(final RequestContainer api, final int systemId) {
        this.manager = api.manager;

        final User user = api.getUser();
        if (user == null) throw new IllegalArgumentException("Please login");

        this.system = this.manager.systems.get(systemId);

        if (systemId <= 0 || this.system == null || !user.groupAllowed(this.system.gid))
            throw new IllegalArgumentException("System is unavailable or access is denied.");

        final List<Instance> raw = new ArrayList<>(this.system.instances(false));
        // Computed from all instances, hidden ones included, so an ABAP system still lists its
        // visible databases when none of its ABAP instances is visible.
        this.isAbap = raw.stream().anyMatch((final Instance i) -> i.abap);

        final Map<Integer, Host> hostById = new LinkedHashMap<>();

        // Hosts attached to the system are kept when allowed, even if none of their instances is
        // visible.
        for (final Host host : this.system.getHosts().values())
            if (user.groupAllowed(host.gidlist()))
                hostById.put(host.id, host);

        final List<Instance> visibleInstances = new ArrayList<>();
        for (final Instance instance : raw) {
            final Host host = instance.host();
            // An instance is shown only when both its own group and its host's groups are allowed,
            // and its host then joins the host set.
            if (user.groupAllowed(instance.gid()) && host != null && user.groupAllowed(host.gidlist())) {
                visibleInstances.add(instance);
                hostById.put(host.id, host);
            }
        }

        visibleInstances.sort(Comparator.comparing((final Instance i) -> i.nr).thenComparingLong(i -> i.id));
        this.instances = List.copyOf(visibleInstances);
        this.abap = chooseAbap(this.instances);

        final List<SRDatabase> visibleDatabases = new ArrayList<>();
        // Non-ABAP systems always get an empty database list.
        if (this.isAbap) {
            for (final SRDatabase database : this.system.databases()) {
                final Host host = database.host();
                if (user.groupAllowed(database.gid) && host != null && user.groupAllowed(host.gidlist())) {
                    visibleDatabases.add(database);
                    hostById.put(host.id, host);
                }
            }
        }
        visibleDatabases.sort(Comparator.comparingLong(d -> d.id));
        this.databases = List.copyOf(visibleDatabases);

        final List<Host> sortedHosts = new ArrayList<>(hostById.values());
        sortedHosts.sort(Comparator.comparingInt(h -> h.id));
        this.hosts = List.copyOf(sortedHosts);

        final long managerId;
        synchronized (MANAGERS) {
            managerId = MANAGERS.computeIfAbsent(
                this.manager, ignored -> NEXT_MANAGER.incrementAndGet()
            );
        }

        // For example, manager 1, system 7, hosts 3 and 5, instance 12, no databases and ABAP
        // instance 12 give "1/7/h3,h5,i12,/abap:12".
        final var key = new StringBuilder().append(managerId).append('/').append(systemId).append('/');
        for (final Host host : this.hosts) key.append('h').append(host.id).append(',');
        for (final Instance instance : this.instances) key.append('i').append(instance.id).append(',');
        for (final SRDatabase database : this.databases) key.append('d').append(database.id).append(',');
        key.append("/abap:").append(this.abap == null ? 0 : this.abap.id);
        this.cacheKey = key.toString();
    }

    /**
     * Follows the sorted instance order: the first ABAP instance with an RFC connection wins,
     * otherwise the first ABAP instance; null when none is visible.
     */
    static Instance chooseAbap(final List<Instance> instances) {
        for (final Instance instance : instances)
            if (instance.abap && instance.rfcConnected())
                return instance;

        for (final Instance instance : instances)
            if (instance.abap)
                return instance;

        return null;
    }
}
