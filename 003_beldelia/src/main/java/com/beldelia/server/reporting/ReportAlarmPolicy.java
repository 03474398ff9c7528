/*
 * Decides whether a report metric still has any alert setting that is not wholly ignored. `active`
 * first resolves the entity id into an instance, database, host and system, deriving host and
 * system from the instance or database when one of those is the given entity. It then maps the
 * metric name to one or more numbered alert settings, checked on the matching item. Any of those
 * settings being live makes the metric active.
 */
package com.beldelia.server.reporting;

import com.beldelia.server.Manager;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.network.Item;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;

final class ReportAlarmPolicy {
    /**
     * A null item counts as inactive, for example a host metric asked about a "system" entity,
     * where no host is resolved.
     */
    private static boolean on(Item item, int id) { return item != null && !AlertSettings.get(item, id).allIgnored(); }
    private static boolean workProcesses(Item item) {
        if (on(item, 64)) return true;
        // Checks setting 64 and then seven pairs, 70 to 76 and 90 to 96; the first one not ignored
        // makes the metric active.
        for (int i = 0; i < 7; i++) if (on(item, 70 + i) || on(item, 90 + i)) return true;
        return false;
    }
    static boolean active(Manager m, String entity, int id, String metric) {
        Instance i = entity.equals("instance") ? m.instances.get(id) : null;
        SRDatabase d = entity.equals("database") ? m.databases.get(id) : null;
        // For a "system" entity the host stays null, so every host metric reports inactive for it.
        var h = entity.equals("host") ? m.hosts.get(id) : i != null ? i.host() : d != null ? d.host() : null;
        // A database has no direct system link here, so its system is looked up by the database's
        // SID.
        var s = entity.equals("system") ? m.systems.get(id) : i != null ? i.system() : d != null ? m.systems.get(d.SID) : null;
        return switch (metric) {
            case "sap.superusers" -> on(s,240); case "sap.system-time" -> on(s,236); case "sap.runtime-errors" -> on(s,56);
            case "sap.mail-errors" -> on(s,59); case "sap.update-errors" -> on(s,60); case "sap.table-lock-count","sap.table-lock-age" -> on(s,62) || on(s,63);
            case "sap.web-service-errors" -> on(i,234); case "sap.certificates" -> on(s,224) || on(s,223); case "sap.rfc-destinations" -> on(s,221) || on(s,220);
            case "sap.jobs.active","sap.jobs.history" -> on(s,49)||on(s,53)||on(s,51)||on(s,52); case "sap.users" -> on(s,227)||on(s,238); case "sap.work-processes" -> workProcesses(s);
            // Parameter changes test the type stored under key 1 instead of the all-ignored flag.
            case "sap.icm" -> on(s,58); case "sap.sdf-mon" -> on(s,48); case "sap.trust-status" -> on(s,228); case "sap.parameter-changes" -> s != null && AlertSettings.get(s,230).getType(1L) > 0;
            case "sap.authorization-changes" -> on(s,235); case "sap.security-audit" -> on(s,21); case "sapcontrol.processes" -> on(i,16); case "host.os-support" -> on(h,40);
            case "host.scheduled-tasks" -> on(h,42); case "database.port" -> on(d,27); case "database.connection" -> on(d,24); case "hana.alerts" -> on(d,225);
            case "hana.disk-usage" -> on(d,25) || on(d,26); case "host.disks" -> on(h,12) || on(h,33); case "host.resources" -> on(h,10) || on(h,43) || on(h,31) || on(h,11);
            // Metric names not listed here are never filtered out.
            default -> true;
        };
    }
}
