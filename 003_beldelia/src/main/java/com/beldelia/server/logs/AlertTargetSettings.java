/*
 * Keeps a process-wide cache of alert receivers keyed by group id, loaded from the
 * group_alert_receiver table, with id 0 holding the global receiver. init must run before any
 * other call, because it creates the map and reads the table. read runs before setDefaults, so an
 * existing global row is found and not inserted a second time. get merges a group's entry with the
 * global one, while set writes to the database and then replaces the cached entry.
 */
package com.beldelia.server.logs;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.utils.Debugger;
import com.beldelia.server.Manager;

import java.util.concurrent.ConcurrentHashMap;

public class AlertTargetSettings {

    /**
     * Keyed by gid; key 0 is the global target that get falls back on.
     */
    private static ConcurrentHashMap<Long, AlertTarget> settings;
    private static Manager manager;
    private static DatabaseSQLite database;

    public static void init(Manager manager) {
        AlertTargetSettings.manager = manager;
        settings = new ConcurrentHashMap<>();
        database = AlertTargetSettings.manager.database;
        read();
        setDefaults();
    }

    public static AlertTarget get(long gid) {
        AlertTarget alertTarget;
        // Read before the gid checks, so both early returns hand out the cached global instance
        // itself rather than a merged copy.
        AlertTarget globalTarget = settings.get(0L);

        // Zero and negative ids both count as global.
        if (gid < 1) {
            return globalTarget;
        }

        AlertTarget target = settings.get(gid);
        if (target == null) {
            return globalTarget;
        }

        // Must make copy 
        alertTarget = target.clone();

        // Fill missing parts with global.
        if (alertTarget.from.isBlank()) {
            alertTarget.from = globalTarget.from;
        }
        if (alertTarget.to.isBlank()) {
            alertTarget.to = globalTarget.to;
        }

        // The hours are only taken together with the number, so a group that sets its own sms
        // number keeps its own smshours even when those are blank.
        if (alertTarget.sms.isBlank()) {
            alertTarget.sms = globalTarget.sms;
            alertTarget.smshours = globalTarget.smshours;
        }

        if (alertTarget.call.isBlank()) {
            alertTarget.call = globalTarget.call;
            alertTarget.callhours = globalTarget.callhours;
        }

        return alertTarget;
    }

    /**
     * Unlike get, this does no merging with the global target, and a new target created here is
     * not cached until set is called with it.
     */
    public static AlertTarget getOrNew(long gid) {
        AlertTarget target = settings.get(gid);
        if (target == null) {
            target = new AlertTarget();
        }
        return target;
    }

    private static void setDefaults() {
        // Only the cache is checked, which is why read must have run first.
        if (settings.containsKey(0L)) {
            return;
        }

        String q = "insert into group_alert_receiver(mail_sender,gid,enabled) values('alert@mailer.example',0,1)";
        database.queue(new SRQuery(q));

        AlertTarget target = new AlertTarget();
        settings.put(0L, target);
    }

    public static AlertTarget defaultTarget() {
        return getOrNew(0L);
    }

    public static void set(long gid, AlertTarget target) {

        String q = "insert into group_alert_receiver(mail_sender,mail_receiver,sms_receiver,call_receiver,smshours,callhours,gid) "
                + " values(?,?,?,?,?,?,?)";

        // Chooses update when the gid is already cached and insert otherwise; both statements take
        // the parameters in the same order, with gid last.
        if (settings.containsKey(gid)) {
            q = "update group_alert_receiver set mail_sender=?,mail_receiver=?,sms_receiver=?,call_receiver=?,smshours=?,callhours=? "
                    + " where gid=?";
        }

        QueryResult result = database.executeBlocked(q, target.from, target.to, target.sms, target.call, target.smshours, target.callhours, gid);
        if (result.error) {
            Debugger.error("Cannot update alert receiver");
        }

        // Runs whether or not the write reported an error.
        settings.put(gid, target);
    }

    private static void read() {
        String q = "select id,gid,mail_sender,mail_receiver,sms_receiver,call_receiver,smshours,callhours from group_alert_receiver";

        GenericTable table = database.getData(q);

        while (table.next()) {
            AlertTarget target = new AlertTarget();
            target.from = table.getString("mail_sender");
            target.to = table.getString("mail_receiver");
            target.sms = table.getString("sms_receiver");
            target.call = table.getString("call_receiver");
            target.smshours = table.getString("smshours");
            target.callhours = table.getString("callhours");

            // Rows with the same gid overwrite each other in the map, so the last row read wins.
            long gid = table.getLong("gid");

            settings.put(gid, target);
        }
    }

}
