/*
 * Serves dashboard data for one SAP application server instance, chosen by the "op" parameter and
 * looked up by the "id" parameter. One operation delegates to the instance's work process table
 * for statistics from a start time onward. The other builds a flat JSON object of instance names,
 * host CPU and memory figures with their warning, critical and fatal thresholds from Data, and
 * work process counts.
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.sap.Instance;

public class SAPISAPDashboard {

    private RequestContainer api;

    public SAPISAPDashboard(RequestContainer api) {
        this.api = api;
    }

    public String get() {

        // Any value other than the two operation names yields the error JSON.
        String op = Web.getParameterString(api.request, "op");

        switch (op) {
            case "wptablestats":
                return abapWPTableStats();
            case "abapdashboard":
                return abapDashboard();
            default:
                return JsonUtils.error("Incorrect parameter");
        }

    }

    private String abapWPTableStats() {

        int id = Web.getParameterInteger(api.request, "id");
        Instance instance = api.manager.instances.get(id);
        if (instance == null) return JsonUtils.error("Incorrect parameter");

        // start is passed unchanged; the work process table decides which statistics it covers.
        long start = Web.getParameterLong(api.request, "start");

        return instance.wpTable.json(start);

    }

    private String abapDashboard() {

        int id = Web.getParameterInteger(api.request, "id");
        Instance instance = api.manager.instances.get(id);
        if (instance == null) return JsonUtils.error("Incorrect parameter");

        // Load and memory figures come from the host the instance runs on, while the thresholds
        // are the shared AS_CPU5Min and AS_RAM settings in Data.
        CPUMemory mem = instance.host().getCPU();

        SRJson json = new SRJson();

        json.add("i.name", instance.name);
        json.add("i.system", instance.systemName());

        json.add("cpu.percentage", mem.cpuLoad);
        json.add("cpu.warning", Data.AS_CPU5Min.warning);
        json.add("cpu.critical", Data.AS_CPU5Min.critical);
        json.add("cpu.fatal", Data.AS_CPU5Min.fatal);

        json.add("memory.percentage", mem.memoryPercentage);
        json.add("memory.average", mem.memoryAverage());
        json.add("memory.total", mem.memoryTotal);
        json.add("memory.available", mem.memoryFree);
        // Used memory is derived as total minus free; for example, 16000 total and 4000 free gives
        // 12000.
        json.add("memory.used", mem.memoryTotal - mem.memoryFree);
        json.add("memory.warning", Data.AS_RAM.warning);
        json.add("memory.critical", Data.AS_RAM.critical);
        json.add("memory.fatal", Data.AS_RAM.fatal);

        // work process counts keyed by work process type
        json.add("wpcs.ukn", instance.wpTable.counts.getOrDefault(0, 0));
        // getOrDefault reports 0 for types absent from counts, so all seven keys are always
        // present.
        json.add("wpcs.dia", instance.wpTable.counts.getOrDefault(1, 0));
        json.add("wpcs.btc", instance.wpTable.counts.getOrDefault(2, 0));
        json.add("wpcs.upd", instance.wpTable.counts.getOrDefault(3, 0));
        json.add("wpcs.upd2", instance.wpTable.counts.getOrDefault(4, 0));
        json.add("wpcs.sp0", instance.wpTable.counts.getOrDefault(5, 0));
        json.add("wpcs.enq", instance.wpTable.counts.getOrDefault(6, 0));

        return json.toString();

    }

}
