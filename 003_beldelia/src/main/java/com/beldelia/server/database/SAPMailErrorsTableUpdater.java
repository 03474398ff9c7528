/*
 * Creates the srsap_mail_errors table when the connected database does not list it. update()
 * stores the connection's metadata in meta and then calls createTables(). createTables() registers
 * the DDL, prints and collects every existing table name, and runs CREATE only for absent names,
 * returning false at the first failed statement. updateColumns() is called afterwards as the
 * column-upgrade step; it adds nothing and returns true.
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
public class SAPMailErrorsTableUpdater {

    private Database db;
    /**
     * Table name to CREATE statement. Repeated update() calls overwrite the single key instead of
     * adding entries.
     */
    private HashMap<String, String> tables = new HashMap<>();
    /**
     * Set by update(); createTables reads it, so calling createTables before update() would fail
     * on null.
     */
    private DatabaseMetaData meta;

    public SAPMailErrorsTableUpdater(Database db) {
        this.db = db;
    }

    /**
     * Any exception, including one from metadata access, is printed and turned into false.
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
        tables.put("srsap_mail_errors",
                "CREATE TABLE IF NOT EXISTS srsap_mail_errors ( "
                        + "id integer PRIMARY KEY, "
                        + "sid integer default 0, "
                        + "hid integer default 0, "
                        + "iid integer default 0, "
                        + "scode TEXT, "
                        + "inr TEXT, "
                        + "status integer, "
                        + "statustext TEXT, "
                        + "sender TEXT, "
                        + "receiver TEXT, "
                        + "rkey TEXT, "
                        + "date integer, "
                        + "time integer, "
                        + "datetime integer, "
                        + "epoch integer default 0, "
                        + "query TEXT, "
                        + "user TEXT, "
                        + "source TEXT,"
                        + " readfrom TEXT, "
                        + "host TEXT, "
                        + "hash TEXT UNIQUE, "
                        + "saved  integer default 0);"
        );

        // With all-null filters, getTables lists tables of every catalog, schema and type, and
        // each name is printed as it is collected.
        HashMap<String, Boolean> existed = new HashMap<>();
        ResultSet rs = meta.getTables(null, null, null, null);
        while (rs.next()) {
            String table = rs.getString("Table_NAME");
            Debugger.print("Job Table:" + table);
            existed.put(table, true);
        }
        for (Map.Entry<String, String> entry : tables.entrySet()) {
            String name = entry.getKey();
            // Skips names reported by metadata through an exact-case lookup; IF NOT EXISTS covers
            // a name that differs only in case.
            if (existed.containsKey(name)) continue;
            String query = entry.getValue();
            QueryResult r = db.executeStructuralQuery(query);
            if (r.error) {
                Debugger.error("Cannot create SAP mail errors database table:" + name);
                return false;
            }
            Debugger.print("Job Table Created:" + name);
        }

        // Exceptions from the upgrade step are printed and do not affect the true result.
        try {
            updateColumns();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private boolean updateColumns() throws Exception {
        return true;
    }

}
