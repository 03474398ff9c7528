/*
 * Counts inventory items per environment and kind, splits the same counts into sap and nonSap
 * through an OverviewClassification, and returns them with per-kind totals as a response map.
 * Every environment in EnvironmentCode.ALL and every kind in EnvironmentInventory.KINDS starts at
 * zero, so empty combinations still appear, in the order of those lists.
 */
package com.beldelia.server.api.dashboards.overview;

import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.environment.EnvironmentInventory;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OverviewCounts {
    private OverviewCounts() {}

    /**
     * Builds a new zero grid on each call, so the overall, sap and nonSap maps never share inner
     * maps.
     */
    private static Map<String,Map<String,Integer>> emptyEnvironments(){
        Map<String,Map<String,Integer>> environments=new LinkedHashMap<>();
        for(String environment:EnvironmentCode.ALL){
            Map<String,Integer> kinds=new LinkedHashMap<>();
            for(String kind:EnvironmentInventory.KINDS)kinds.put(kind,0);
            environments.put(environment,kinds);
        }
        return environments;
    }

    public static Map<String,Object> summarize(
        Map<String,List<EnvironmentInventory.Item>> inventory,
        OverviewClassification classification){

        Map<String,Map<String,Integer>> environments=emptyEnvironments();
        Map<String,Map<String,Map<String,Integer>>> categories=Map.of(
            "sap",emptyEnvironments(),
            "nonSap",emptyEnvironments());
        Map<String,Integer> totals=new LinkedHashMap<>();

        for(String kind:EnvironmentInventory.KINDS){
            Set<Integer> ids=new HashSet<>();
            for(EnvironmentInventory.Item item:inventory.getOrDefault(kind,List.of())){
                // Skips ids of zero or below and repeats within a kind, so each total equals the
                // number of distinct positive ids of that kind.
                if(item.id()<=0||!ids.add(item.id()))continue;

                String environment=EnvironmentCode.normalize(item.environment());
                environments.get(environment).merge(kind,1,Integer::sum);
                // isSAP throws for names other than instances, systems, hosts and databases, so
                // KINDS must hold only those.
                categories.get(classification.isSAP(kind,item.id())?"sap":"nonSap")
                    .get(environment).merge(kind,1,Integer::sum);
            }
            totals.put(kind,ids.size());
        }

        return Map.of(
            "success",true,
            "environments",environments,
            "categories",categories,
            "totals",totals,
            "generatedAt",System.currentTimeMillis());
    }
}
