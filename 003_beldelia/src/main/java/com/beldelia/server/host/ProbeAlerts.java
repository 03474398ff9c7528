/*
 * Mirrors the alerts that a connected host agent reports into the server's alert queue. tick is
 * polled, and read queues an "alerts|" list request on the host's probe handler at most every 20 s
 * after the last response. The response callback creates one alert per new record hash, refreshes
 * the known ones, then runs check. check closes the alerts missing from that response and queues a
 * copy of each remaining alert. The alerts map, keyed by the agent's record hash, and the times
 * map of first-seen times are shared by the callback and the disconnect path in read.
 */
package com.beldelia.server.host;

import com.beldelia.common.host.SRAlert;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.MetricCollector;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ProbeAlerts implements MetricCollector
{
    private final CheckDefinition alertCheck;
    private Host host;
    /**
     * Set only when a response arrives, so while the agent is unreachable or silent, every tick
     * after the first 20 s calls read again.
     */
    private long lastRead = 0L;
    private ConcurrentHashMap<String, SRAlert> alerts = new ConcurrentHashMap<>();
    private Manager manager;
    /**
     * Time each messageHash was first seen by check under a waiting setting; deactivate drops it,
     * so a returning alert starts its wait over.
     */
    private ConcurrentHashMap<String, Long> times = new ConcurrentHashMap<>();

    public ProbeAlerts(Host host)
    {
        this.host = host;

        this.manager = this.host.getManager();
        // The 20000 interval matches the one tick uses to decide when to read again.
        alertCheck = new CheckDefinition("host",host.id,"host.agent-alerts","Agent alert retrieval","Host",20000);
        manager.checklist.register(alertCheck);
    }

    @Override
    public Collection<CheckDefinition> checks() {
        return Collections.singletonList(alertCheck);
    }

    public void tick()
    {
        if (System.currentTimeMillis() - lastRead > 20000)
            read();
    }

    private void read()
    {
        var probe = host.getProbeIfConnected();
        if (probe == null) {
            // With no probe, every mirrored alert is closed and the map emptied, so after a
            // reconnect the alerts are recreated with fresh event times.
            host.agentCheckUnavailable(alertCheck, "The host agent is not connected.");
            for (var alert : alerts.values())
                deactivate(alert);
            alerts.clear();
            return;
        }
        var message = new SRJson();
        message.add("op", "list");

        var ar = new ProbeRequest("alerts|" + message.toString(),"host", new ProbeRequestListener() { public boolean completed(ProbeRequest response) {
            lastRead = System.currentTimeMillis();
            if (response.error || response.json == null)
                return Debugger.error("ProbeAlerts.read " + response.errorText + " :"+host.name);

            var node = response.json.get("alerts");
            if (node == null || !node.isArray())
                return Debugger.error("No alerts from host probe:" + host.name);
            var alertsIterator = node.elements();
            var failedRecords = 0;
            var codeCounts = new TreeMap<Integer, Integer>();
            var now = System.currentTimeMillis();
            while (alertsIterator.hasNext())
            {
                var jsonNode = alertsIterator.next();
                try {
                    var messageCode = Jackson.readInt(jsonNode,"c");
                    // Codes at or below zero are counted under 1, the same substitution used when
                    // the alert is created; codes 0, 5, 5 give {1=1, 5=2} for the per-code
                    // measures below.
                    codeCounts.merge(messageCode > 0 ? messageCode : 1, 1, Integer::sum);
                    var alertHash = jsonNode.get("h").asText();
                    var activityTime = Jackson.readLong(jsonNode,"lad");
                    var existing = alerts.get(alertHash);
                    if (existing != null) {
                        // A known record only gets its activity and updated refreshed;
                        // lastActivity becomes lastRead minus the agent's "lad" value.
                        existing.lastActivity = lastRead - activityTime;
                        existing.updated = now;
                        continue;
                    }
                    var code = Jackson.readInt(jsonNode,"c");
                    if (code < 1)
                        code = 1;
                    var alert = host.getManager().alerts.creator.create(host, (byte) 1, code, "", "", "");
                    // The type starts as the setting's type for an argument of 1; check recomputes
                    // it from the real wait when setting.wait is on.
                    alert.type = alert.setting.getType(1);
                    alert.lastActivity = lastRead;
                    alert.eventTime = lastRead;
                    alert.updated = now;
                    alert.fromProbe = true;
                    alert.message = jsonNode.get("m").asText();
                    alert.details = jsonNode.get("d").asText();
                    // Message and details are set before hashing so messageHash covers them, and
                    // the status hash is then taken from it.
                    alert.hash();
                    alert.status.setHash(alert.messageHash);
                    alerts.put(alertHash, alert);
                } catch (Exception e)
                {
                    failedRecords++;
                    e.printStackTrace();
                }
            }
            // check gets the same now that stamped this response's alerts, so only the alerts
            // touched here survive.
            ProbeAlerts.this.check(now);
            response.measure("agent_alerts", "all returned alerts", node.size());
            for (Map.Entry<Integer, Integer> entry : codeCounts.entrySet())
                response.measure("agent_alerts", "code " + entry.getKey(), entry.getValue());
            if (failedRecords > 0)
                response.checkPartial("Retrieved agent alerts, but " + failedRecords + " records could not be processed.");
            else
                response.checkSuccess("Retrieved " + node.size() + " agent alerts.");
            return true;
        }});
        // Lets ProbeHandler drop this request while one with the same key is still pending, so a
        // slow agent does not pile up list requests.
        ar.cancellable = true;
        probe.addCheckRequest(ar, alertCheck);
    }

    private void deactivate(SRAlert alert)
    {
        manager.alerts.deactivate(alert.status.hash);
        times.remove(alert.messageHash);
    }

    private void check(long now)
    {
        var iterator = alerts.entrySet().iterator();
        while (iterator.hasNext())
        {
            var alert =iterator.next().getValue();
            var type = alert.type;
            // Every alert reported in the latest response has updated exactly equal to now; an
            // older value means the agent no longer lists it.
            if (alert.updated < now)
            {
                deactivate(alert);
                iterator.remove();
                continue;
            }
            if (alert.setting.wait) {
                var time = times.getOrDefault(alert.messageHash, 0L);
                if (time < 1)
                {
                    time = now;
                    times.put(alert.messageHash, now);
                }
                // Example: first seen at 1000 and now 21000 gives getType(20000); a type below 1
                // means the wait has not run out, so nothing is queued yet.
                type=alert.setting.getType(now - time);
                if (type < 1)
                    continue;
            }
            // kept alerts carry the host's maintenance state of their first report, so refresh it
            alert.maintenance = host.maintenance > 0L;
            // Each round queues a clone carrying the computed type, while the stored alert keeps
            // its own type for the next comparison.
            manager.alerts.queue(alert.clone(type));
        }
    }
}
