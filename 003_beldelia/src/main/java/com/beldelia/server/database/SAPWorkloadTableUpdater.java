/*
 * Creates the srsap_workload_user_tcodes table when the connected database does not list it.
 * update() caches the connection's metadata in meta, then createTables() collects existing table
 * names and runs the CREATE only if the name is missing. A rejected CREATE is logged and returns
 * false, while a successful one is not logged. There is no column-upgrade step.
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
public class SAPWorkloadTableUpdater {

    private Database db;
    /**
     * Single name-to-DDL entry, replaced on each call.
     */
    private HashMap<String, String> tables = new HashMap<>();
    /**
     * Assigned in update(); createTables needs it before listing tables.
     */
    private DatabaseMetaData meta;

    public SAPWorkloadTableUpdater(Database db) {
        this.db = db;
    }

    /**
     * Returns false on any exception from metadata access or creation, and on a rejected CREATE.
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

        // hash is UNIQUE, so a second row with an already stored hash is rejected. The saved and
        // completed flags default to 0.
        tables.put("srsap_workload_user_tcodes",
                "CREATE TABLE IF NOT EXISTS srsap_workload_user_tcodes ( "
                        + "id integer PRIMARY KEY, "
                        + "sid integer default 0, "
                        + "hid integer default 0, "
                        + "inid integer default 0, "
                        + "start integer default 0, "
                        + "end integer default 0, "
                        + "periodstart integer default 0, "
                        + "periodtype TEXT, "
                        + "user TEXT, "
                        + "tcode TEXT, "
                        + "report TEXT, "
                        + "transactiontype TEXT, "
                        + "steps integer default 0, "
                        + "resptime integer default 0, "
                        + "proctime integer default 0, "
                        + "cputime integer default 0, "
                        + "scode TEXT, "
                        + "component TEXT, "
                        + "hash TEXT UNIQUE, "
                        + "saved  integer default 0, "
                        + "completed  integer default 0);"
        );

        // getTables with all-null filters lists every table, and the names become map keys.
        HashMap<String, Boolean> existed = new HashMap<>();
        ResultSet rs = meta.getTables(null, null, null, null);
        while (rs.next()) {
            String table = rs.getString("Table_NAME");
            existed.put(table, true);
        }
        for (Map.Entry<String, String> entry : tables.entrySet()) {
            String name = entry.getKey();
            // Exact-case match skips the CREATE; IF NOT EXISTS covers a name that differs only in
            // case.
            if (existed.containsKey(name)) continue;
            String query = entry.getValue();
            QueryResult r = db.executeStructuralQuery(query);
            // Only failures are logged here.
            if (r.error) {
                Debugger.error("Cannot create SAP workload database table:" + name);
                return false;
            }
        }

        return true;
    }

}
