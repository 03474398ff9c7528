/*
 * Filters, sorts and pages one of three row lists from an OverviewSnapshot according to a
 * validated Filter. The Filter constructor fills blank fields with defaults for the view and
 * rejects any value or combination the view does not support, so list can compare strings
 * directly. list picks the items, alerts or integrations rows by view. It then applies the
 * category, kind, environment, health, severity and case-insensitive substring filters, sorts in a
 * fixed order and clamps the requested page into range.
 */
package com.beldelia.server.api.dashboards.overview;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class OverviewDetails {

    /**
     * The compact constructor resolves view first because the defaults and allowed values of kind
     * and health depend on it. A blank kind becomes "destinations" for integrations, "components"
     * for items and "all" for alerts.
     */
    public record Filter(String view,String category,String kind,String environment,
                         String health,String severity,String search,int page,int pageSize){
        public Filter{
            view=choice(view,"items",Set.of("items","alerts","integrations"));
            boolean integrations=view.equals("integrations");
            category=choice(category,"all",Set.of("all","sap","nonSap"));
            kind=choice(kind,integrations?"destinations":view.equals("items")?"components":"all",
                integrations?Set.of("all","destinations"):
                    Set.of("all","components","hosts","instances","databases","systems"));
            environment=choice(environment,"all",Set.of("all","UNK","PRD","QAS","DEV"));
            health=choice(health,"all",
                integrations?Set.of("all","up","down"):Set.of("all","up","down","unknown"));
            severity=choice(severity,"all",
                Set.of("all","info","warning","critical","fatal","unknown","critical-fatal"));
            search=search==null?"":search.strip();
            // The search text is trimmed before its 200-character limit is checked. The items view
            // rejects a severity filter and the alerts view rejects a health filter.
            if(search.length()>200||page<0||pageSize<1||pageSize>100)
                throw new IllegalArgumentException("Incorrect parameter");
            if(view.equals("items")&&!severity.equals("all"))
                throw new IllegalArgumentException("Incorrect parameter");
            if(view.equals("alerts")&&!health.equals("all"))
                throw new IllegalArgumentException("Incorrect parameter");
        }

        /**
         * A null or blank value takes the fallback; any value outside the allowed set throws
         * IllegalArgumentException.
         */
        private static String choice(String value,String fallback,Set<String> allowed){
            String result=value==null||value.isBlank()?fallback:value;
            if(!allowed.contains(result))throw new IllegalArgumentException("Incorrect parameter");
            return result;
        }
    }

    /**
     * The needle must already be lower case, since only the values are lowered. An empty needle
     * matches every row, and null values never match.
     */
    private static boolean matches(String needle,String... values){
        if(needle.isEmpty())return true;
        for(String value:values)
            if(value!=null&&value.toLowerCase(Locale.ROOT).contains(needle))return true;
        return false;
    }

    /**
     * Maps the names to codes 1 to 4. Any other requested name, in practice "unknown", matches
     * codes outside 1..4, such as 0 or 5.
     */
    private static boolean severity(String requested,int actual){
        return switch(requested){
            case "all" -> true;
            case "info" -> actual==1;
            case "warning" -> actual==2;
            case "critical" -> actual==3;
            case "fatal" -> actual==4;
            case "critical-fatal" -> actual==3||actual==4;
            default -> actual<1||actual>4;
        };
    }

    public static Map<String,Object> list(OverviewSnapshot snapshot,Filter filter){
        // Kind "components" matches every kind except systems. Items and alerts share this
        // predicate, and alerts test the item they are attached to.
        Predicate<OverviewSnapshot.Item> objectMatches=item->
            (filter.category().equals("all")||filter.category().equals(item.category()))&&
            (filter.kind().equals("all")||(filter.kind().equals("components")?
                !item.kind().equals("systems"):filter.kind().equals(item.kind())))&&
            (filter.environment().equals("all")||filter.environment().equals(item.environment()));
        // The search is lowered once here, with Locale.ROOT, to match how matches lowers each
        // value.
        String needle=filter.search().toLowerCase(Locale.ROOT);
        List<?> rows;

        // An integration row passes the severity filter if either its ping or its logon severity
        // matches. A code of 0 means no active alert, so it is skipped. Rows sort by name, then
        // system code, both case-insensitive, then instance id and hash.
        if(filter.view().equals("integrations")){
            rows=snapshot.integrations().stream()
                .filter(row->filter.category().equals("all")||
                    filter.category().equals(row.category()))
                .filter(row->filter.environment().equals("all")||
                    filter.environment().equals(row.environment()))
                .filter(row->filter.health().equals("all")||
                    filter.health().equals(row.health()))
                .filter(row->filter.severity().equals("all")||
                    (row.pingAlertType()>0&&severity(filter.severity(),row.pingAlertType()))||
                    (row.logoAlertType()>0&&severity(filter.severity(),row.logoAlertType())))
                .filter(row->matches(needle,row.name(),row.type(),row.description(),row.environment(),
                    row.systemCode(),row.systemName(),row.hostName(),row.hostAddress(),
                    row.instanceName(),row.instanceNumber(),row.pingMessage(),row.logonMessage(),
                    String.valueOf(row.systemId()),String.valueOf(row.hostId()),
                    String.valueOf(row.instanceId())))
                .sorted(Comparator.comparing(OverviewIntegrations.Destination::name,String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(OverviewIntegrations.Destination::systemCode,String.CASE_INSENSITIVE_ORDER)
                    .thenComparingInt(OverviewIntegrations.Destination::instanceId)
                    .thenComparing(OverviewIntegrations.Destination::hash))
                .toList();
        }else if(filter.view().equals("items")){
            // Item rows sort by name case-insensitively, then by kind and id, so equal names keep
            // a fixed order.
            rows=snapshot.items().stream().filter(objectMatches)
                .filter(row->filter.health().equals("all")||filter.health().equals(row.health()))
                .filter(row->matches(needle,row.name(),row.description(),row.context(),
                    row.environment(),String.valueOf(row.id())))
                .sorted(Comparator.comparing(OverviewSnapshot.Item::name,String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(OverviewSnapshot.Item::kind)
                    .thenComparingInt(OverviewSnapshot.Item::id))
                .toList();
        }else{
            // Alerts sort by severity with the highest first; severities outside 1..4 count as 0
            // and go last. Within a severity the most recent lastActivity comes first, and id,
            // hash, item kind, item id and message break any remaining ties.
            rows=snapshot.alerts().stream()
                .filter(row->objectMatches.test(row.item()))
                .filter(row->severity(filter.severity(),row.severity()))
                .filter(row->matches(needle,row.message(),row.details(),row.item().name(),
                    row.item().context(),row.item().environment(),String.valueOf(row.code())))
                .sorted(Comparator.comparingInt(
                    (OverviewSnapshot.Alert row)->row.severity()>=1&&row.severity()<=4?row.severity():0)
                        .reversed().thenComparing(
                        Comparator.comparingLong(OverviewSnapshot.Alert::lastActivity).reversed())
                    .thenComparingLong(OverviewSnapshot.Alert::id)
                    .thenComparing(OverviewSnapshot.Alert::hash)
                    .thenComparing(row->row.item().kind())
                    .thenComparingInt(row->row.item().id())
                    .thenComparing(OverviewSnapshot.Alert::message))
                .toList();
        }

        int total=rows.size();
        // Gives the index of the last page. Example: 45 rows with pageSize 20 gives 44/20 = 2, so
        // a request for page 5 becomes page 2 with rows 40 to 45. With 0 rows, -1/20 truncates to
        // 0 and the result is an empty page 0.
        int available=Math.max(0,(total-1)/filter.pageSize());
        int page=Math.min(filter.page(),available);
        int from=page*filter.pageSize();
        int to=Math.min(total,from+filter.pageSize());

        // rows is a subList view of the sorted list. available is false only for the alerts view
        // when the snapshot had no alert source.
        return Map.of("success",true,
            "rows",rows.subList(from,to),
            "total",total,
            "page",page,
            "pageSize",filter.pageSize(),
            "available",!filter.view().equals("alerts")||snapshot.alertsAvailable(),
            "generatedAt",snapshot.generatedAt());
    }

    private OverviewDetails() {}
}
