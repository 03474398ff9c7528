/*
 * Answers a disk query for one host with a JSON object containing a "stores" array built from
 * host.stores(), a "disks" array built from host.disks(), and the host's disk alert thresholds at
 * the top level. The request container is bound at construction and get() reads the "id" parameter
 * from it. Stores are written first, then host.readProbeDisks() runs before the disks are listed,
 * so the disks array reflects whatever that call managed to load.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRDisk;
import com.beldelia.common.host.SRFileStore;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.logs.AlertSettings;

import java.util.Iterator;
import java.util.Map;

public class SAPIUnitDisks {
    private RequestContainer api;

    public SAPIUnitDisks(RequestContainer api) {
        this.api = api;
    }

    /**
     * An unknown host id returns an error string before any JSON is built.
     */
    public String get() {
        Integer id = Web.getParameterInteger(api.request, "id");
        Host host = api.manager.hosts.get(id);
        if (host == null) return JsonUtils.error("Incorrect host");

        SRJson json = new SRJson();
        SRJsonNode storesNode = json.addArray("stores");
        SRJsonNode disksNode = json.addArray("disks");

        Iterator<Map.Entry<String, SRFileStore>> it = host.stores().entrySet().iterator();
        while (it.hasNext()) {
            SRFileStore store = it.next().getValue();
            SRJsonNode storeNode = new SRJsonNode();
            storeNode.add("name", store.name);
            storeNode.add("size", store.size);
            storeNode.add("used", store.used);
            storeNode.add("UUID", store.UUID);
            storeNode.add("desc", store.description);
            storeNode.add("mp", store.mountPoint);
            storeNode.add("fs", store.fileSystem);
            storeNode.add("label", store.label);
            storeNode.add("v", store.volume);
            storeNode.add("lv", store.logicalVolume);
            // Marks whether the store came from a probe and whether it is writable, so the client
            // can tell the store's source and write access apart.
            storeNode.add("probe", store.fromProbe);
            storeNode.add("w", store.writable);
            storesNode.addToArray(storeNode);
        }
        // A failure here is ignored and the disks map is listed as it stands, so the reply is
        // still produced.
        try { host.readProbeDisks();
        } catch (Exception e) {}

        Iterator<Map.Entry<String, SRDisk>> diskIt = host.disks().entrySet().iterator();
        while(diskIt.hasNext()){
            SRDisk disk = diskIt.next().getValue();
            SRJsonNode n = new SRJsonNode();
            n.add("hash", disk.hash);
            n.add("nm", disk.name);
            n.add("sz", disk.size);
            n.add("sr", disk.serial);
            n.add("md", disk.model);
            n.add("ql", disk.queueLength);
            n.add("rd", disk.reads);
            n.add("wr", disk.writes);
            n.add("rb", disk.readBytes);
            n.add("wb", disk.writeBytes);
            disksNode.addToArray(n);
        }


        // Only this setting supplies the thresholds; unlike the dashboard reply, the info level is
        // also included.
        AlertSetting storeAs = AlertSettings.get(host, 12);
        json.add("info", storeAs.info);
        json.add("warning", storeAs.warning);
        json.add("critical", storeAs.critical);
        json.add("fatal", storeAs.fatal);
        return json.toString();
    }
}
