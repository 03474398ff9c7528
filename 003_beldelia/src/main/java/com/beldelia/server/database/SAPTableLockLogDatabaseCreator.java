/*
 * Creates sr_sap_table_lock_logs and sr_sap_table_lock_counts when the connected database does not
 * list them. update() stores the connection's metadata in meta, then createTables() gathers
 * existing table names once and runs CREATE for each absent name. It returns false at the first
 * failure and leaves any table already created in place. updateColumns() runs last as an empty
 * upgrade hook whose exceptions are printed and ignored.
 */
package com.beldelia.server.database;

import com.beldelia.common.database.Database;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.Debugger;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This table updater creates various tables if they are not exists
 */
public class SAPTableLockLogDatabaseCreator {

    private Database db;
    /**
     * Name-to-DDL map; both keys are put again on each call, so it holds two entries no matter how
     * often update() runs.
     */
    private HashMap<String, String> tables = new HashMap<>();
    /**
     * Assigned in update() and read by createTables.
     */
    private DatabaseMetaData meta;

    public SAPTableLockLogDatabaseCreator(Database db) {
        this.db = db;
    }

    /**
     * Returns false when metadata access or table creation throws, or a CREATE is rejected.
     */
    public boolean update() {
        try {
            this.meta = db.conn.getMetaData();
            return createTables();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean createTables() throws Exception {
        //create tables if not exist
        tables.put("sr_sap_table_lock_logs",
                "CREATE TABLE IF NOT EXISTS sr_sap_table_lock_logs ( "
                        + "id integer PRIMARY KEY, "
                        + "sid integer not null, "
                        + "gtdatetime integer not null, "
                        + "day integer not null, "
                        + "hash text not null, "
                        + "tm integer default 0, "
                        + "seconds integer default 0, "
        		    + "inwhitelist integer default 0, "
                        + "GUSE TEXT, "
                        + "GUNAME\tTEXT, "
                        + "GUSRVB TEXT, "
                        + "GMODE\tTEXT, "
                        + "GTARG\tTEXT, "
                        + "GTUSEC\tTEXT, "
                        + "GTWP\tTEXT, "
                        + "GTSYSNR\tTEXT, "
                        + "GUSETXT\tTEXT, "
                        + "GUSR\tTEXT, "
                        + "GARG\tTEXT, "
                        + "GUSEVB\tTEXT, "
                        + "GUSEVBT\tTEXT, "
                        + "GOBJ\tTEXT, "
                        + "GTMARK\tTEXT, "
                        + "GCLIENT\tTEXT, "
                        + "GTTIME\tTEXT, "
                        + "GBCKTYPE\tTEXT, "
                        + "GTHOST\tTEXT, "
                        + "GTDATE\tTEXT, "
                        + "GTCODE\tTEXT, "
                        + "GNAME\tTEXT, "
                        + "UNIQUE  (sid,day, hash));"
        );

        // Has no unique constraint, so several rows for the same sid and day can coexist.
        tables.put("sr_sap_table_lock_counts",
                "CREATE TABLE IF NOT EXISTS sr_sap_table_lock_counts ( "
                        + "id integer PRIMARY KEY, "
                        + "sid integer not null, "
                        + "locks integer default 0, "
                        + "tm integer default 0, "
    		    	+ "day integer default 0);"
        );

        // All-null filters list every table the driver reports, and the names become map keys.
        HashMap<String, Boolean> existed = new HashMap<>();
        ResultSet rs = meta.getTables(null, null, null, null);
        while (rs.next()) {
            String table = rs.getString("Table_NAME");
            existed.put(table, true);
        }
        // HashMap order is unspecified, so which table gets created first varies.
        for (Map.Entry<String, String> entry : tables.entrySet()) {
            String name = entry.getKey();
            // Only an exact-case match skips the CREATE; otherwise IF NOT EXISTS makes it harmless
            // for an existing table.
            if (existed.containsKey(name)) continue;
            String query = entry.getValue();
            QueryResult r = db.executeStructuralQuery(query);
            if (r.error) {
                Debugger.error("Cannot create database table:" + name);
                return false;
            }
            Debugger.print("Table Created:" + name);
        }

        // Runs after creation, and the returned value is not used.
        try {
            updateColumns();
        } catch (Exception e) {
            //ignore updates
            e.printStackTrace();
        }


        return true;
    }

    /**
     * Adds no columns and returns true.
     */
    private boolean updateColumns() throws Exception {
        return true;
    }


}
