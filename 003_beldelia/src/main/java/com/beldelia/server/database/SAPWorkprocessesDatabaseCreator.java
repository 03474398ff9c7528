/*
 * Creates the srsap_wp_daily_max_utilization table when the connected database does not list it.
 * update() stores the connection's metadata in meta and calls createTables(). createTables() lists
 * the existing tables, runs the CREATE only for an absent name, logs the outcome and returns false
 * if the CREATE is rejected. The upgrade hook updateColumns() runs afterwards, adds nothing, and
 * any exception it throws is printed without affecting the result.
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
 * Create SAP WP Table. This table contain daily values for workprocess maximum utilization
 */
public class SAPWorkprocessesDatabaseCreator {

    private Database db;
    /**
     * Name-to-DDL map with one key, rewritten on every createTables call.
     */
    private HashMap<String, String> tables = new HashMap<>();
    /**
     * Set by update(); createTables would fail on null if it ran first.
     */
    private DatabaseMetaData meta;

    public SAPWorkprocessesDatabaseCreator(Database db) {
        this.db = db;
    }

    /**
     * Exceptions from metadata or creation are printed and returned as false.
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

        // Only id is a key, and there is no unique constraint on sid and day, so nothing in the
        // schema stops several rows per sid and day.
        tables.put("srsap_wp_daily_max_utilization",
                "CREATE TABLE IF NOT EXISTS srsap_wp_daily_max_utilization ( "
                        + "id integer PRIMARY KEY, "
                        + "sid integer default 0, "
                        + "hid integer default 0, "
                        + "iid integer default 0, "
                        + "scode TEXT, "
                        + "inr TEXT, "
                        + "day integer, "
                        + "unk integer, "
                        + "dia integer, "
                        + "btc integer, "
                        + "upd integer, "
                        + "upd2 integer, "
                        + "sp0 integer, "
                        + "enq integer, "
                        + "created integer default 0, "
                        + "lastupdate  integer default 0);"
        );

        // All-null filters make getTables report every table; the names are stored as keys.
        HashMap<String, Boolean> existed = new HashMap<>();
        ResultSet rs = meta.getTables(null, null, null, null);
        while (rs.next()) {
            String table = rs.getString("Table_NAME");
            existed.put(table, true);
        }
        for (Map.Entry<String, String> entry : tables.entrySet()) {
            String name = entry.getKey();
            // Skips on an exact-case match only; IF NOT EXISTS makes a repeated CREATE harmless.
            if (existed.containsKey(name)) continue;
            String query = entry.getValue();
            QueryResult r = db.executeStructuralQuery(query);
            if (r.error) {
                Debugger.error("Cannot create SAP WP database table:" + name);
                return false;
            }
            Debugger.print("SAPWP Table Created:" + name);
        }

        // Its boolean result is not used, and exceptions are printed only.
        try {
            updateColumns();
        } catch (Exception e) {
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
