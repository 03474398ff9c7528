/*
 * Serves the JSON host-monitoring endpoints selected by the "op" request parameter, with get() as
 * the only public entry point that dispatches to one private handler per operation. Each handler
 * reads an "id" parameter, looks the host up in api.manager.hosts and builds its reply from the
 * host's CPUMemory snapshot, alert settings, file stores and alert list. An unknown host returns a
 * JsonUtils error string rather than throwing. The "cores" operation differs from the others: when
 * a probe is connected for the host, it queues a ProbeRequest carrying the request container and
 * returns an empty string instead of a JSON body.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.host.SRFileStore;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;
import com.beldelia.server.logs.AlertSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SAPIUnit {
    /**
     * Every branch returns a string; an unrecognised op logs the full servlet parameter dump so
     * the bad call can be traced, then answers with an error naming the op.
     */
    public String get(RequestContainer api) {
        String op = Web.getParameterString(api.request, "op");
        switch (op) {
            case "ping":
                return ping(api);
            case "cpumemory":
                return CPUMemory(api);
            case "cpumemoryhistory":
                return CPUMemoryHistory(api);
            case "cpumemoryshorthistory":
                return CPUMemoryShortHistory(api);
            case "dashboard":
                return dashboard(api);
            case "cores":
                return cores(api);
            default: {
                String par = Web.servletParameters(api.request);
                Debugger.error("SAPIUnit.Incorrect Operation");
                Debugger.error(par);
                return JsonUtils.error("Incorrect operation:" + op);
            }
        }
    }

    /**
     * Same fields as CPUMemory() plus reachability, ping time and whether a probe is connected; an
     * id with no registered host gets the error reply.
     */
    private String ping(RequestContainer api) {
        int id = Web.getParameterInteger(api.request, "id");
        Host host = api.manager.hosts.get(id);
        if (host == null)
            return JsonUtils.error("Host is not reachable");

        CPUMemory cm = host.getCPU();
        SRJson json = new SRJson();
        json.add("id", host.id);
        json.add("reachable", host.reachable());
        json.add("ping", host.ping);

        json.add("cpu", cm.cpuLoad);
        json.add("memory", cm.memoryPercentage);
        json.add("memory.total", cm.memoryTotal);
        json.add("memory.available", cm.memoryFree);
        // Used memory is derived rather than stored: with memoryTotal 8000 and memoryFree 3000
        // this reports 5000.
        json.add("memory.used", cm.memoryTotal - cm.memoryFree);

        json.add("cpusource", cm.source);
        json.add("probeConnected", host.probeConnected());
        return json.toString();
    }

    private String CPUMemory(RequestContainer api) {
        int id = Web.getParameterInteger(api.request, "id");
        Host host = api.manager.hosts.get(id);
        if (host == null)
            return JsonUtils.error("Host is not reachable");

        CPUMemory cm = host.getCPU();
        SRJson json = new SRJson();
        json.add("id", host.id);

        json.add("cpu", cm.cpuLoad);
        json.add("memory", cm.memoryPercentage);
        json.add("memory.total", cm.memoryTotal);
        json.add("memory.available", cm.memoryFree);
        json.add("memory.used", cm.memoryTotal - cm.memoryFree);

        json.add("cpusource", cm.source);
        return json.toString();
    }

    /**
     * History is read from the host's CPUMemory starting at the "start" parameter; the string from
     * getHistoryJSON is returned as is.
     */
    private String CPUMemoryHistory(RequestContainer api) {
        int id = Web.getParameterInteger(api.request, "id");
        long start = Web.getParameterLong(api.request, "start");
        Host host = api.manager.hosts.get(id);
        if (host == null)
            return JsonUtils.error("Host is not reachable");

        CPUMemory cm = host.getCPU();
        return cm.getHistoryJSON(start);
    }

    /**
     * Like CPUMemoryHistory() but also passes the "averages" flag to getShortHistory, which
     * produces the returned string.
     */
    private String CPUMemoryShortHistory(RequestContainer api) {
        int id = Web.getParameterInteger(api.request, "id");
        long start = Web.getParameterLong(api.request, "start");
        boolean averages = Web.getParameterBoolean(api.request, "averages");
        Host host = api.manager.hosts.get(id);
        if (host == null)
            return JsonUtils.error("Host is not reachable");

        CPUMemory cm = host.getCPU();
        return cm.getShortHistory(start, averages);
    }

    /**
     * Builds one reply holding host identity, current and averaged CPU, memory, swap and virtual
     * memory figures with their warning/critical/fatal thresholds, every file store, and the alert
     * counts.
     */
    private String dashboard(RequestContainer api) {
        int id = Web.getParameterInteger(api.request, "id");
        Host host = api.manager.hosts.get(id);
        if (host == null) {
            // Logs both the parsed id and the raw "id" parameter, so a value that failed to parse
            // can be told apart from one that parsed but matches no host.
            Debugger.error("SAPIUnit.dashboard HostError ID:"+id+" RAW:"+api.request.getParameter("id"));
            Debugger.error(Web.servletParameters(api.request));
            return JsonUtils.error("Host is not reachable:"+id);
        }

        // These six settings supply the threshold fields below, in order: cpu, cpuone, cpuH,
        // memory, swap, and disk.
        AlertSetting as = AlertSettings.get(host, 10);
        AlertSetting asOne = AlertSettings.get(host, 43);
        AlertSetting asH = AlertSettings.get(host, 31);

        AlertSetting memory = AlertSettings.get(host, 11);
        AlertSetting swap = AlertSettings.get(host, 30);
        AlertSetting storeAs = AlertSettings.get(host, 12);

        CPUMemory cm = host.getCPU();
        SRJson json = new SRJson();
        json.add("id", host.id);
        json.add("name", host.name);
        json.add("alias", host.alias);
        json.add("ostype", host.OSType());
        json.add("machine", host.machine);
        json.add("uptime", host.upTime);
        json.add("ping", host.ping);
        json.add("cpu.percentage", cm.cpuLoad);
        json.add("cpu.warning", as.warning);
        json.add("cpu.critical", as.critical);
        json.add("cpu.fatal", as.fatal);

        // cpuone and cpuH report the host's one-minute and one-hour CPU averages instead of the
        // current load, each paired with its own setting's thresholds.
        json.add("cpuone.percentage", cm.average1Min());
        json.add("cpuone.warning", asOne.warning);
        json.add("cpuone.critical", asOne.critical);
        json.add("cpuone.fatal", asOne.fatal);

        json.add("cpuH.percentage", cm.average1Hour());
        json.add("cpuH.warning", asH.warning);
        json.add("cpuH.critical", asH.critical);
        json.add("cpuH.fatal", asH.fatal);

        json.add("cpusource", cm.source);

        json.add("processcount", host.runingProcessCount);

        json.add("memory.percentage", cm.memoryPercentage);
        json.add("memory.average", cm.memoryAverage());
        json.add("memory.total", cm.memoryTotal);
        json.add("memory.available", cm.memoryFree);
        json.add("memory.used", cm.memoryTotal - cm.memoryFree);
        json.add("memory.warning", memory.warning);
        json.add("memory.critical", memory.critical);
        json.add("memory.fatal", memory.fatal);

        json.add("swap.percentage", cm.swapPercentage);
        json.add("swap.average", cm.swapAverage());
        json.add("swap.total", cm.swapTotal);
        json.add("swap.available", cm.swapFree);
        // Swap and virtual "used" follow the same total-minus-free rule as memory.
        json.add("swap.used", cm.swapTotal - cm.swapFree);
        json.add("swap.warning", swap.warning);
        json.add("swap.critical", swap.critical);
        json.add("swap.fatal", swap.fatal);

        json.add("virtual.percentage", cm.virtualPercentage);
        json.add("virtual.average", cm.virtualAverage());
        json.add("virtual.total", cm.virtualTotal);
        json.add("virtual.available", cm.virtualFree);
        json.add("virtual.used", cm.virtualTotal - cm.virtualFree);
        //Virtual memory uses the memory alert thresholds
        json.add("virtual.warning", memory.warning);
        json.add("virtual.critical", memory.critical);
        json.add("virtual.fatal", memory.fatal);

        json.add("disk.warning", storeAs.warning);
        json.add("disk.critical", storeAs.critical);
        json.add("disk.fatal", storeAs.fatal);
        // The stores array is filled by walking host.stores(), so its order follows that map's
        // iteration order and an empty map gives an empty array.
        SRJsonNode storesNode = json.addArray("stores");

        Iterator<Map.Entry<String, SRFileStore>> it = host.stores().entrySet().iterator();
        while (it.hasNext()) {
            SRFileStore store = it.next().getValue();
            SRJsonNode storeNode = new SRJsonNode();
            storeNode.add("name", store.name);
            storeNode.add("size", store.size);
            storeNode.add("used", store.used);
            storeNode.add("desc", store.description);
            storeNode.add("mp", store.mountPoint);
            storeNode.add("label", store.label);
            storeNode.add("v", store.volume);
            storeNode.add("lv", store.logicalVolume);
            storeNode.add("fs", store.fileSystem);
            storeNode.add("desc", store.description);
            storesNode.addToArray(storeNode);
        }

        // The alerts array holds five single-entry objects rather than one object keyed by level.
        SRJsonNode alertsNode = json.addArray("alerts");
        hostAlerts(api, host, alertsNode);

        return json.toString();
    }

    /**
     * Counts this host's alerts by level and appends the counts, plus host.activeAlerts, to the
     * given array node in a fixed order: warning, info, critical, fatal, active.
     */
    private void hostAlerts(RequestContainer api, Host host, SRJsonNode node) {
        // The host id is the only filter value that is not zero.
        ArrayList<SRAlert> alerts = api.manager.alerts.filter(0, host.id, 0, 0);
        int warnings = 0;
        int infos = 0;
        int criticals = 0;
        int fatals = 0;

        for (SRAlert alert : alerts) {
            // Types 1 to 4 map to info, warning, critical and fatal; any other type is counted
            // nowhere.
            switch (alert.type) {
                case 1:
                    infos++;
                    break;
                case 2:
                    warnings++;
                    break;
                case 3:
                    criticals++;
                    break;
                case 4:
                    fatals++;
                    break;
            }
        }

        node.addToArray(new SRJsonNode("warning", warnings));
        node.addToArray(new SRJsonNode("info", infos));
        node.addToArray(new SRJsonNode("critical", criticals));
        node.addToArray(new SRJsonNode("fatal", fatals));
        node.addToArray(new SRJsonNode("active", host.activeAlerts));
    }

    /**
     * Prefers live data from a connected probe; otherwise answers from the server's own CPUMemory
     * snapshot and marks the source as "sap".
     */
    private String cores(RequestContainer api) {
        int id = Web.getParameterInteger(api.request, "id");
        ProbeHandler ph = api.manager.hosts.getProbeIfConnected(id);  //Get from the probe if it is active
        if (ph != null) {
            // The request container goes into the probe request, and this method returns an empty
            // string instead of a JSON body.
            ph.addRequest(new ProbeRequest("cores", api));
            return "";
        } else {
            Host host = api.manager.hosts.get(id);
            if(host==null)
                return JsonUtils.error("Incorrect host id:"+id);
            SRJson json = new SRJson();
            json.add("source", "sap");
            CPUMemory cm = host.getCPU();
            SRJsonNode coreNode = json.addArray("cores");
            // An exception while walking cm.cores is only logged, so the reply still goes out with
            // whatever cores were added before it.
            try {
                for (Integer coreId : cm.cores)
                    coreNode.addToArray(new SRJsonNode(coreId));
            } catch (Exception e) {Debugger.error("SAPIUnit.cores-"+e.getMessage());}
            return json.toString();
        }
    }
}
