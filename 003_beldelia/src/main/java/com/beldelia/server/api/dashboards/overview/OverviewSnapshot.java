/*
 * Captures, at one moment, the objects, active alerts and RFC destinations that the overview
 * dashboard lists, for OverviewDetails to filter and page. capture needs a logged-in user and
 * builds one Item per distinct positive inventory id, with environment, SAP category and health.
 * It then attaches each visible active alert to the Item it concerns and gathers the integrations
 * through OverviewIntegrations.
 */
package com.beldelia.server.api.dashboards.overview;

import com.beldelia.common.host.SRAlert;
import com.beldelia.server.Manager;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.environment.EnvironmentInventory;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record OverviewSnapshot(List<Item> items,List<Alert> alerts,boolean alertsAvailable,
                               long generatedAt,List<OverviewIntegrations.Destination> integrations){

    public record Item(String kind,int id,String name,String description,String context,
                       String environment,String category,String health){}

    public record Alert(long id,String hash,int code,int severity,String message,String details,
                        long createdAt,long lastActivity,Item item){}

    /**
     * Throws before reading anything when no user is logged in, because alert visibility depends
     * on that user's groups.
     */
    public static OverviewSnapshot capture(
        Map<String,List<EnvironmentInventory.Item>> inventory,
        OverviewClassification classification,
        RequestContainer container){

        if(container.getUser()==null)throw new IllegalArgumentException("Please login");

        // Indexes Items by kind and then id so that alerts can find their target; the same Item
        // objects also go into the ordered list.
        Map<String,Map<Integer,Item>> byId=new LinkedHashMap<>();
        List<Item> items=new ArrayList<>();

        for(String kind:EnvironmentInventory.KINDS){
            Map<Integer,Item> kindItems=new LinkedHashMap<>();
            byId.put(kind,kindItems);

            for(EnvironmentInventory.Item source:inventory.getOrDefault(kind,List.of())){
                if(source.id()<=0||kindItems.containsKey(source.id()))continue;

                // A null result, from a missing manager or object, becomes the health "unknown".
                Boolean healthy=healthy(container.manager,kind,source.id());
                Item item=new Item(kind,source.id(),source.name(),source.description(),
                    source.context(),EnvironmentCode.normalize(source.environment()),
                    classification.isSAP(kind,source.id())?"sap":"nonSap",
                    healthy==null?"unknown":healthy?"up":"down");
                kindItems.put(item.id(),item);
                items.add(item);
            }
        }

        List<Alert> alerts=new ArrayList<>();
        // Without a manager or alert store, alerts stays empty and alertsAvailable is false, which
        // OverviewDetails reports for the alerts view.
        boolean available=container.manager!=null&&container.manager.alerts!=null;
        if(available){
            // Identity set so each alert object is taken only once.
            Set<SRAlert> captured=Collections.newSetFromMap(new IdentityHashMap<>());
            for(SRAlert item:container.manager.alerts.alerts().values()){
                // Skips ignored alerts, inactive ones and those whose groups the user may not see.
                if(!captured.add(item)||item.ignored>0L||!item.active()||
                    !container.getUser().groupAllowed(item.gids.keySet()))continue;

                String collection;
                long id;
                // The most specific id wins: database, then instance, then host, otherwise system.
                // Example: dbID 0, instanceID 12 and hostID 5 attach the alert to instance 12.
                if(item.dbID>0){collection="databases";id=item.dbID;}
                else if(item.instanceID>0){collection="instances";id=item.instanceID;}
                else if(item.hostID>0){collection="hosts";id=item.hostID;}
                else{collection="systems";id=item.SID;}
                // Drops non-positive ids and any id too large for int before the cast.
                if(id<=0||id>Integer.MAX_VALUE)continue;

                Item target=byId.get(collection).get((int)id);
                // Alerts for objects missing from the inventory are dropped, so only listed
                // objects carry alerts.
                if(target==null)continue;

                alerts.add(new Alert(item.id,text(item.hash),item.code,item.type,
                    text(item.message),text(item.details),item.createTime,item.lastActivity,target));
            }
        }

        List<OverviewIntegrations.Destination> integrations=OverviewIntegrations.capture(
            inventory,container.manager);

        return new OverviewSnapshot(List.copyOf(items),List.copyOf(alerts),available,
            System.currentTimeMillis(),integrations);
    }

    private static String text(String value){return value==null?"":value;}

    /**
     * Returns null, meaning unknown, when there is no manager, map or object, or when the kind is
     * not one of the four names.
     */
    private static Boolean healthy(Manager manager,String kind,int id){
        if(manager==null)return null;
        return switch(kind){
            case "systems" -> {
                SAPSystem system=manager.systems==null?null:manager.systems.get(id);
                yield system==null?null:system.healthy;
            }
            case "hosts" -> {
                Host host=manager.hosts==null?null:manager.hosts.get(id);
                yield host==null?null:host.healthy();
            }
            case "instances" -> {
                Instance instance=manager.instances==null?null:manager.instances.get(id);
                yield instance==null?null:instance.healthy();
            }
            case "databases" -> {
                SRDatabase database=manager.databases==null?null:manager.databases.get(id);
                yield database==null?null:database.healthy();
            }
            default -> null;
        };
    }
}
