/*
 * Turns the RFC destination checks of inventoried instances into flat Destination records and sums
 * them into SAP and non-SAP counts. capture walks the instance inventory and looks each instance
 * up in the Manager. It emits one record per destination with ping or logon checking enabled,
 * filling in system, host and instance details and replacing nulls with empty strings. summarize
 * counts totals, up, down and alert severities per category, and the overload that takes the
 * inventory runs capture and then summarize.
 */
package com.beldelia.server.api.dashboards.overview;

import com.beldelia.common.sap.rfc.SAPRFCDestination;
import com.beldelia.server.Manager;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.environment.EnvironmentInventory;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.RFCDestinationChecker;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OverviewIntegrations {

    /**
     * Because each destination is either up or down, down is always total minus up.
     */
    public record Counts(int total,int up,int down,OverviewStatus.AlertCounts alerts){}

    /**
     * Keeps the severity only when the check is enabled, has failed and the severity lies in 1..4;
     * otherwise it returns 0, meaning no alert. Example: enabled, failed, severity 3 gives 3;
     * enabled, succeeded, severity 3 gives 0.
     */
    private static byte activeSeverity(boolean enabled,boolean healthy,byte severity){
        return enabled&&!healthy&&severity>=1&&severity<=4?severity:0;
    }

    public record Destination(String hash,String name,String type,String description,
                              String category,String environment,String health,
                              int systemId,String systemCode,String systemName,
                              int hostId,String hostName,String hostAddress,
                              int instanceId,String instanceName,String instanceNumber,
                              boolean checkPing,boolean checkLogon,boolean pingSuccess,
                              boolean logonSuccess,String pingMessage,String logonMessage,
                              long lastPing,long lastLogon,byte pingAlertType,byte logoAlertType){
        /**
         * Replaces the raw alert types passed in, so the accessors return only active severities,
         * which OverviewDetails and summarize rely on when they test for a value above 0.
         */
        public Destination{
            pingAlertType=activeSeverity(checkPing,pingSuccess,pingAlertType);
            logoAlertType=activeSeverity(checkLogon,logonSuccess,logoAlertType);
        }
    }

    public static Map<String,Counts> summarize(
        Map<String,List<EnvironmentInventory.Item>> inventory,Manager manager){
        return summarize(capture(inventory,manager));
    }

    public static List<Destination> capture(
        Map<String,List<EnvironmentInventory.Item>> inventory,Manager manager){

        List<Destination> result=new ArrayList<>();
        Set<Integer> seenInstances=new HashSet<>();
        // With no manager or instance map there is nothing to look up, so the result is an empty
        // list.
        if(manager==null||manager.instances==null)return List.of();

        for(EnvironmentInventory.Item item:inventory.getOrDefault("instances",List.of())){
            // Skips non-positive ids and repeated instances so that each instance's destinations
            // are added once.
            if(item.id()<=0||!seenInstances.add(item.id()))continue;

            Instance instance=manager.instances.get(item.id());
            // Instances without an RFC controller or destination checker add no destinations.
            if(instance==null||instance.rfcController()==null)continue;

            RFCDestinationChecker checker=instance.rfcController().destinationChecker();
            if(checker==null)continue;

            // A missing system or host leaves its names empty and the host id 0; the destination
            // is still added.
            SAPSystem system=manager.systems==null?null:manager.systems.get(instance.SID);
            Host host=instance.host();
            String instanceName=text(instance.name);
            // Falls back to the inventory name when the instance name is null or blank.
            if(instanceName.isBlank())instanceName=text(item.name());

            for(SAPRFCDestination destination:checker.destinations.values()){
                boolean checkPing=destination.checkPing;
                boolean checkLogon=destination.checkLogon;
                // Destinations with neither check enabled are left out, so they count as neither
                // up nor down.
                if(!checkPing&&!checkLogon)continue;

                boolean pingSuccess=destination.pingSuccess;
                boolean logonSuccess=destination.logonSuccess;
                // Up only if every enabled check succeeded. Example: ping on and passing with
                // logon on and failing gives down.
                boolean healthy=(!checkPing||pingSuccess)&&(!checkLogon||logonSuccess);

                // The category comes from the destination's own isSAP flag, not from
                // OverviewClassification, and the environment comes from the inventory item.
                result.add(new Destination(
                    text(destination.hash),text(destination.name),text(destination.type),
                    text(destination.description),destination.isSAP?"sap":"nonSap",
                    EnvironmentCode.normalize(item.environment()),healthy?"up":"down",
                    instance.SID,system==null?"":text(system.getCode()),
                    system==null?"":text(system.name),
                    host==null?0:host.id,host==null?"":text(host.name),
                    host==null?"":text(host.ip),instance.id,instanceName,
                    text(instance.nr),checkPing,checkLogon,pingSuccess,logonSuccess,
                    text(destination.pingStatus),text(destination.logonStatus),
                    destination.lastPing,destination.lastLogon,
                    destination.pingAlertType,destination.logoAlertType));
            }
        }
        return List.copyOf(result);
    }

    public static Map<String,Counts> summarize(List<Destination> destinations){
        int sapTotal=0,sapUp=0,nonSapTotal=0,nonSapUp=0;
        OverviewStatus.AlertCounts sapAlerts=new OverviewStatus.AlertCounts();
        OverviewStatus.AlertCounts nonSapAlerts=new OverviewStatus.AlertCounts();

        // Health counts once per destination, but a destination with both checks alerting adds two
        // alerts.
        for(Destination destination:destinations){
            // Ping and logon alerts are counted separately.
            OverviewStatus.AlertCounts alerts=destination.category().equals("sap")?sapAlerts:nonSapAlerts;
            if(destination.pingAlertType()>0)alerts.add(destination.pingAlertType());
            if(destination.logoAlertType()>0)alerts.add(destination.logoAlertType());

            if(destination.category().equals("sap")){
                sapTotal++;
                if(destination.health().equals("up"))sapUp++;
            }else{
                nonSapTotal++;
                if(destination.health().equals("up"))nonSapUp++;
            }
        }
        return Map.of(
            "sap",new Counts(sapTotal,sapUp,sapTotal-sapUp,sapAlerts),
            "nonSap",new Counts(nonSapTotal,nonSapUp,nonSapTotal-nonSapUp,nonSapAlerts));
    }

    private static String text(String value){return value==null?"":value;}

    private OverviewIntegrations() {}
}
