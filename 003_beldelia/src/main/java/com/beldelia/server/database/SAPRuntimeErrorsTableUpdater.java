/*
 * Creates the srsap_runtimeerror_total table when the connected database does not list it.
 * update() caches the connection's metadata in meta and calls createTables(), which collects
 * existing table names and runs the CREATE only if the name is absent. A failure logs the driver's
 * error message and returns false. There is no column-upgrade step, so success means only that the
 * table exists.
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
public class SAPRuntimeErrorsTableUpdater {

    private Database db;
    /**
     * Holds the single name-to-DDL entry, which is overwritten on each call.
     */
    private HashMap<String, String> tables = new HashMap<>();
    /**
     * Must be set by update() before createTables runs.
     */
    private DatabaseMetaData meta;

    public SAPRuntimeErrorsTableUpdater(Database db) {
        this.db = db;
    }

    /**
     * Any exception, including one from metadata access, is printed and returns false.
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
        tables.put("srsap_runtimeerror_total",
                "CREATE TABLE IF NOT EXISTS srsap_runtimeerror_total ( "
                        + "sid integer not null, "
                        + "hid integer default 0, "
                        + "iid integer default 0, "
                        + "errorid TEXT not null, "
                        + "date integer not null, "
                        + "total integer default 0, "
                        + "readfrom TEXT, "
                        + "saved  integer default 0, "
                        + " PRIMARY KEY (sid,date,errorid)) WITHOUT ROWID;");

        // getTables with all-null filters reports every table; each name is printed and used as a
        // key.
        HashMap<String, Boolean> existed = new HashMap<>();
        ResultSet rs = meta.getTables(null, null, null, null);
        while (rs.next()) {
            String table = rs.getString("Table_NAME");
            Debugger.print("Table:" + table);
            existed.put(table, true);
        }
        for (Map.Entry<String, String> entry : tables.entrySet()) {
            String name = entry.getKey();
            // Exact-case lookup; IF NOT EXISTS covers a name the lookup misses.
            if (existed.containsKey(name)) continue;
            String query = entry.getValue();
            QueryResult r = db.executeStructuralQuery(query);
            if (r.error) {
                // Includes r.errorMessage in the log, so the driver's reason for the failure is
                // visible.
                Debugger.error("Cannot create SAP runtime errors database table:" + name + " ERROR:" + r.errorMessage);
                return false;
            }
            Debugger.print("Table Created:" + name);
        }

        return true;
    }
}
