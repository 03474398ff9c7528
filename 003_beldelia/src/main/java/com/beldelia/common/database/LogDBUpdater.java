/*
 * Makes sure a log database has its two tables and a seed row in srl_signal. The constructor runs
 * update at once, which reads connection metadata, creates whichever of srl_logs and srl_signal
 * are missing, and inserts the signal row when none is found. Failures are printed or logged and
 * reported as false from update rather than thrown.
 */
package com.beldelia.common.database;

import com.beldelia.common.utils.Debugger;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class LogDBUpdater {

    private Database db;
    private HashMap<String, String> tables = new HashMap<>();
    private DatabaseMetaData meta;

    /**
     * db.conn must already be open; the boolean from update is not kept, so a caller wanting the
     * outcome must call update itself.
     */
    public LogDBUpdater(Database db) {
        this.db = db;
        this.update();
    }

    public boolean update() {
        boolean got_error = false;
        try {
            this.meta = this.db.conn.getMetaData();

            if (!this.createTables()) {
                got_error = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            got_error = true;
        }

        return !got_error;
    }

    /**
     * Table names are compared exactly as the driver reports them; each missing table is created,
     * and the first failed CREATE stops the method with false. HashMap order means the two tables
     * may be created in either order. Errors from updateColumns are printed and ignored.
     */
    private boolean createTables() throws Exception {
        this.tables.put("srl_logs", "CREATE TABLE IF NOT EXISTS srl_logs ( "
                + "id integer PRIMARY KEY, "
                + "tm integer default 0, "
                + "type integer default 0,  "
                + "msg TEXT default NULL);");

        this.tables.put("srl_signal", "CREATE TABLE IF NOT EXISTS srl_signal ( "
                + "tm integer default 0, "
                + " status TEXT default NULL, "
                + " info TEXT default NULL);");


        HashMap<String, Boolean> tlist = new HashMap<>();
        ResultSet rs = this.meta.getTables(null, null, null, null);

        String table_name;

        while (rs.next()) {
            table_name = rs.getString("Table_NAME");
            tlist.put(table_name, true);
        }

        for (Map.Entry<String, String> entry : this.tables.entrySet()) {
            table_name = entry.getKey();
            if (tlist.containsKey(table_name)) {
                continue;
            }

            String query = entry.getValue();
            QueryResult qr = this.db.executeStructuralQuery(query);
            if (qr.error) {
                return false;
            }
            Debugger.print("Stats Table Created:" + table_name);
        }

        try {
            updateColumns();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!init()) {
            return false;
        }

        return true;
    }

    /**
     * A lookup result below 1 counts as no signal row, and one row with tm 100 is inserted, so
     * later runs find it and skip the insert.
     */
    private boolean init() {
        long signalTime = this.db.selectID("select tm from srl_signal");
        if (signalTime < 1) {
            QueryResult qr = this.db.executeBlocked("insert into srl_signal(tm,status,info) values(100,'','');");
            if (qr.error) {
                System.err.println("LOG DB Error:" + qr.errorMessage);
                return false;
            }
        }

        return true;
    }

    private boolean updateColumns() throws  Exception {

        //no new columns

        return true;
    }
}
