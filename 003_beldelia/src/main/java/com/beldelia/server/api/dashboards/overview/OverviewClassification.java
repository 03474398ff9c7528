/*
 * Decides which systems, hosts and databases count as SAP, using one UNION query over four tables,
 * and answers that question through isSAP. The read method sorts each row by its kind column into
 * the three result sets or into temporary collections. It then drops systems that are not active
 * and adds the databases and hosts linked to the systems that remain. Nothing changes the sets
 * after read returns, and instances always count as SAP.
 */
package com.beldelia.server.api.dashboards.overview;

import com.beldelia.common.database.Database;
import com.beldelia.common.database.GenericTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OverviewClassification {

    /**
     * Holds a host and the system that links to it in systemhosts, kept until the system set is
     * final.
     */
    private record HostSystem(int host, int system) {}

    private final Set<Integer> systems=new HashSet<>();
    private final Set<Integer> hosts=new HashSet<>();
    private final Set<Integer> databases=new HashSet<>();

    private OverviewClassification() {}

    /**
     * Throws IllegalStateException when the query reports an error. A system qualifies only if an
     * instance or an hdb database names it and it is also active in systems. Example: an instance
     * with sid 7 and host 3 adds both, but if system 7 is removed, retainAll drops 7 while host 3
     * stays, because it was added directly.
     */
    public static OverviewClassification read(Database database) {
        // One query gathers every classification row, tagged by its kind.
        GenericTable result=database.getData(
            "SELECT 'systems' AS kind,id,0 AS sid,0 AS hostid,'' AS dbtype FROM systems WHERE removed=0 AND id>0"+
            " UNION ALL SELECT 'instances',id,sid,hostid,'' FROM instances WHERE removed=0 AND id>0"+
            " UNION ALL SELECT 'databases',id,sid,hostid,type FROM databases WHERE removed=0 AND id>0"+
            " UNION ALL SELECT 'systemhosts',0,sid,hostid,'' FROM systemhosts WHERE removed=0");
        if(result.error)throw new IllegalStateException("Could not load the architecture overview.");

        OverviewClassification classification=new OverviewClassification();
        Set<Integer> activeSystems=new HashSet<>();
        Map<Integer,Integer> databaseSystems=new HashMap<>();
        List<HostSystem> systemHosts=new ArrayList<>();

        // The union pads unused columns with 0 or '' so that all four branches share one shape,
        // which lets each row be read the same way whatever its kind.
        while(result.next()){
            int id=result.getInt("id");
            int sid=result.getInt("sid");
            int host=result.getInt("hostid");

            switch(result.getString("kind")){
                case "systems" -> activeSystems.add(id);
                case "instances" -> {classification.systems.add(sid);classification.hosts.add(host);}
                case "databases" -> {
                    databaseSystems.put(id,sid);
                    // Only hdb databases mark their system and host directly; every database is
                    // remembered in databaseSystems so it can still join later through a
                    // qualifying system.
                    if("hdb".equals(result.getString("dbtype"))){
                        classification.databases.add(id);
                        classification.systems.add(sid);
                        classification.hosts.add(host);
                    }
                }
                case "systemhosts" -> systemHosts.add(new HostSystem(host,sid));
            }
        }

        // Keep only active systems, then add the databases and hosts that belong to them.
        classification.systems.retainAll(activeSystems);
        // This must run after retainAll so that databases of dropped systems are not added; an hdb
        // database added earlier stays even if its system was dropped.
        databaseSystems.forEach((databaseId,systemId) -> {if(classification.systems.contains(systemId))classification.databases.add(databaseId);});
        // Adds every host linked to a qualifying system, including hosts that carry no instance.
        for(HostSystem system:systemHosts)if(classification.systems.contains(system.system()))classification.hosts.add(system.host());
        return classification;
    }

    /**
     * Any instance id is SAP; an unknown collection name throws IllegalArgumentException, so
     * callers must pass one of the four kind names.
     */
    public boolean isSAP(String collection,int id){
        return switch (collection) {
            case "instances" -> true;
            case "systems" -> systems.contains(id);
            case "hosts" -> hosts.contains(id);
            case "databases" -> databases.contains(id);
            default -> throw new IllegalArgumentException("Incorrect parameter");
        };
    }
}
