/*
 * Keeps the host's shared process map current from the agent's "processinfo" replies, reports on
 * one "host.processes" check, and marks known applications whose filter keys match a process name
 * exactly. HostInformationCollector calls tick. tick clears stale entries every five minutes, and
 * it lists and matches when forced or once an hour. The reply callback updates or creates an
 * SRProcess per id and stamps each with the reply time. It then removes every entry without that
 * stamp. findApps runs right after list returns, reading whatever the map holds at that moment.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.host.SRProcess;
import com.beldelia.common.host.SRProgramFilter;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.Time;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.MetricCollector;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HostProcessLister implements MetricCollector {

    private final CheckDefinition processCheck;
    private Host host;
    private Time timeProcesses = new Time(), timeClearOld = new Time();
    /**
     * Time of the latest reply callback; it is both each process's stamp and the cutoff for
     * clearing entries.
     */
    private long lastProbeUpdate = 0;

    /**
     * Host process manager
     * Lists host processes and finds known applications among them by process name.
     */
    public HostProcessLister(Host host) {
        this.host = host;
        this.processCheck = new CheckDefinition("host", host.id, "host.processes", "Host processes", "Host", 3_600_000L);
        host.getManager().checklist.register(processCheck);
    }

    @Override
    public Collection<CheckDefinition> checks() {
        return Collections.singletonList(processCheck);
    }

    /**
     * force skips the hourly throttle, but the five-minute clear still runs first either way.
     */
    public void tick(boolean force) {
        if (timeClearOld.elapsed(300_000L)) {
            // Passing 0 makes clearOld use a cutoff two hours before now.
            clearOld(0);
        }
        if (force) {
            list("Force");
            findApps();
            return;
        }
        if (timeProcesses.elapsed(3_600_000L)) {
            list("Hour Elapsed");
            findApps();
        }
    }

    /**
     * caller only appears in debug output; the method returns true once a request is queued to a
     * connected agent.
     */
    private boolean list(String caller) {
        Debugger.print("HostProcessLister.list " + host.name + " Caller:" + caller);
        try {
            ProbeHandler ph = host.getProbeIfConnected();
            if (ph != null) {
                fromProbe(ph);
                return true;
            } else host.agentCheckUnavailable(processCheck, "The host agent is not connected.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void fromProbe(ProbeHandler ph) {
        ProbeRequest request = new ProbeRequest("processinfo", "hostprocesslister", new ProbeRequestListener() {
            @Override
            public boolean completed(ProbeRequest request) {
                // The stamp is taken before the error check, so even failed replies move it
                // forward.
                lastProbeUpdate = System.currentTimeMillis();
                if (!request.error && request.json != null) {
                    ConcurrentHashMap<Integer, SRProcess> processes = host.processes();
                    long active = 0;
                    int failure = 0;
                    try {
                        JsonNode procs = request.json.get("processes");
                        if (procs == null || !procs.isArray()) {
                            return Debugger.error("Cannot parse json from probe");
                        }
                        for (JsonNode proc : procs) {
                            // A record without "id" throws outside the inner try, and the outer
                            // catch then aborts the reply before clearing and measurements.
                            int id = proc.get("id").asInt();
                            SRProcess p = processes.get(id);
                            // New ids enter the map before their fields are read; an existing
                            // process that fails before lastUpdate is set keeps its older stamp
                            // and is removed by clearOld below.
                            if (p == null) {
                                p = new SRProcess(id);
                                processes.put(p.id, p);
                            }
                            try {
                                p.name = proc.get("n").asText();
                                p.parentID = proc.get("pid").asInt();
                                p.memory = proc.get("m").asLong();
                                p.swap = proc.get("v").asLong();
                                p.status = proc.get("s").asText();
                                p.threads = proc.get("tc").asInt();
                                p.user = proc.get("u").asText();
                                p.cpu = Jackson.readDouble(proc, "cpu");
                                p.uptime = Jackson.readLong(proc, "ut");
                                p.lastUpdate = lastProbeUpdate;
                                if (p.status.contains("RUNNING")) active++;
                            } catch (Exception ex) {
                                failure++;
                            }
                        }
                        // Removes every entry stamped before this reply, which drops processes the
                        // agent no longer lists.
                        clearOld(lastProbeUpdate);
                    } catch (Exception e) {
                        return Debugger.error(e.getMessage());
                    }
                    host.runingProcessCount = active;
                    request.measure("host_process_count", "", processes.size());
                    // Memory is summed per process name over entries from this reply, skipping
                    // negatives; two "x" entries of 100 and 50 give x = 150, and the five largest
                    // totals are measured.
                    Map<String, Long> process_memory = new HashMap<>();
                    for (SRProcess process : processes.values()) {
                        if (process.lastUpdate == lastProbeUpdate && process.memory >= 0) {
                            process_memory.merge(process.name, process.memory, Long::sum);
                        }
                    }
                    process_memory.entrySet().stream()
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .limit(5)
                        .forEach(e -> request.measure("host_process_memory", e.getKey(), e.getValue()));
                    // A single failed record turns the outcome into partial.
                    if (failure > 0) {
                        request.checkPartial("Read host processes, but " + failure + " records could not be processed.");
                    } else {
                        request.checkSuccess("Read " + processes.size() + " host processes; " + active + " report running.");
                    }
                    return true;
                }
                return false;
            }
        });
        request.cancellable = true;
        ph.addCheckRequest(request, processCheck);
    }

    /**
     * Matching only ever adds true entries to the host's apps map; it never removes or clears one.
     */
    private void findApps() {
        ConcurrentLinkedQueue<SRProgramFilter> filters = host.getManager().inventory().filters().filters;
        ConcurrentHashMap<Integer, SRProcess> processes = host.processes();
        ConcurrentHashMap<String, Boolean> apps = host.apps();
        for (Map.Entry<Integer, SRProcess> entry : processes.entrySet()) {
            SRProcess process = entry.getValue();
            for (SRProgramFilter filter : filters) {
                if (process.name.equals(filter.keys)) {
                    apps.put(filter.name, true);
                }
            }
        }
    }

    /**
     * A cutoff of zero or below becomes now minus 7_200_000 ms, and every entry whose lastUpdate
     * is older is removed.
     */
    private void clearOld(long lastActiveUpdate) {
        Iterator<Map.Entry<Integer, SRProcess>> iterator = host.processes().entrySet().iterator();
        if (lastActiveUpdate < 1) {
            lastActiveUpdate = System.currentTimeMillis() - 7_200_000L; // clear processes older than two hours
        }
        while (iterator.hasNext()) {
            SRProcess process = iterator.next().getValue();
            if (process.lastUpdate < lastActiveUpdate) {
                iterator.remove();
            }
        }
    }
}
