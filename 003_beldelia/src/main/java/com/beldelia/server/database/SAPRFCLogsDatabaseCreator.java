/*
 * Creates the srsap_rfc_logs and srsap_rfc_errors tables when the connected database does not list
 * them, then adds the tmf and duration columns to srsap_rfc_logs if they are missing. update()
 * caches the connection's DatabaseMetaData in meta, which createTables() and columnExist() depend
 * on, so update() must come first. createTables() lists existing tables once and creates only the
 * absent ones, stopping with false at the first failed CREATE. The column upgrade runs afterwards,
 * and its exceptions and result are ignored.
 */
package com.beldelia.server.database;

import com.beldelia.common.database.Database;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.Debugger;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class create database tables for RFC logs and errors
 */

public class SAPRFCLogsDatabaseCreator {

    private Database db;
    /**
     * Name-to-DDL map. Both tables are put on every createTables call, so it holds two entries no
     * matter how often update() runs.
     */
    private HashMap<String, String> tables = new HashMap<>();
    /**
     * Assigned in update(); columnExist reads it through this.meta.
     */
    private DatabaseMetaData meta;

    public SAPRFCLogsDatabaseCreator(Database db) {
        this.db = db;
    }

    /**
     * Returns false if metadata access throws, a CREATE fails, or any other exception escapes
     * createTables.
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

        // Log table keyed only by id, with no unique constraint, so repeated calls with identical
        // values each get their own row.
        tables.put("srsap_rfc_logs",
                "CREATE TABLE IF NOT EXISTS srsap_rfc_logs ( "
                        + "id integer PRIMARY KEY, "
                        + "sid integer default 0, "
                        + "hid integer default 0, "
                        + "iid integer default 0, "
                        + "scode TEXT, "
                        + "inr TEXT, "
                        + "fnc TEXT, "
                        + "tbl TEXT, "
                        + "result TEXT, "
                        + "status integer default 0, "
                        + "statustext TEXT, "
                        + "params TEXT, "
                        + "tm integer default 0, "
                        + "tmf TEXT, "
                        + "duration integer default 0);"
        );

        // Primary key (sid, fnc) keeps at most one error row per sid and function; a second insert
        // for the same pair is rejected.
        tables.put("srsap_rfc_errors",
                "CREATE TABLE IF NOT EXISTS srsap_rfc_errors ( "
                        + "sid integer default 0, "
                        + "hid integer default 0, "
                        + "iid integer default 0, "
                        + "scode TEXT, "
                        + "inr TEXT, "
                        + "fnc TEXT, "
                        + "tbl TEXT, "
                        + "result TEXT, "
                        + "status integer default 0, "
                        + "statustext TEXT, "
                        + "params TEXT, "
                        + "tm integer default 0, "
                        + "tmf TEXT, "
                        + "duration integer default 0, "
                        + "PRIMARY KEY (sid, fnc));"
        );

        // All-null filters make getTables report every table the driver sees; each name is printed
        // and stored as a key.
        HashMap<String, Boolean> existed = new HashMap<>();
        ResultSet rs = meta.getTables(null, null, null, null);
        while (rs.next()) {
            String table = rs.getString("Table_NAME");
            Debugger.print("RFC Log Table Table:" + table);
            existed.put(table, true);
        }

        // Iteration order of the HashMap is unspecified. If the second CREATE fails, the first
        // table is kept and false is returned.
        for (Map.Entry<String, String> entry : tables.entrySet()) {
            String name = entry.getKey();
            // Exact-case key lookup decides the skip, and IF NOT EXISTS makes any CREATE that
            // still runs for an existing table a no-op.
            if (existed.containsKey(name)) continue;
            String query = entry.getValue();
            QueryResult r = db.executeStructuralQuery(query);
            if (r.error) {
                Debugger.error("Cannot create RFC Logs database table:" + name);
                return false;

            }
            Debugger.print("RFC Logs Table Created:" + name);
        }

        // Upgrades follow creation, so new and older tables pass through the same column checks.
        try {
            updateColumns();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return true;
    }

    private boolean updateColumns() throws Exception {
        // Two upgrades for srsap_rfc_logs: tmf TEXT and duration integer default 0. Both are
        // already in the CREATE statement, so only a table created without them gets an ALTER, for
        // example ALTER TABLE srsap_rfc_logs ADD duration integer default 0.
        String[][] columns = new String[][]{new String[]{"srsap_rfc_logs", "tmf", "TEXT"}, new String[]{"srsap_rfc_logs", "duration", "integer default 0"}};

        for (int i = 0; i < columns.length; i++) {
            String[] c = columns[i];
            // Adds only missing columns, so running this again does nothing. The first failed
            // ALTER returns false and skips the remaining row.
            if (!columnExist(c[0], c[1])) {
                if (!alter("ALTER TABLE " + c[0] + " ADD " + c[1] + " " + c[2])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Table and column are passed as patterns with null catalog and schema. A returned row means
     * the column exists, and a SQLException yields false, which leads to an ALTER attempt.
     */
    private boolean columnExist(String table, String column) {
        try {
            ResultSet rs2 = this.meta.getColumns(null, null, table, column);
            return rs2.next();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Logs the statement, then reports failure only when executeStructuralQuery flags an error.
     */
    private boolean alter(String q) {
        Debugger.print("Alter DB:" + q);
        QueryResult r = this.db.executeStructuralQuery(q);
        if (r.error) {
            return false;
        }
        return true;
    }

}
