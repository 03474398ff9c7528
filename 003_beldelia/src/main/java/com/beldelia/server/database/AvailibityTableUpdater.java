/*
 * Makes sure the sra_available and sra_available_change tables exist in the connected database.
 * update() caches the connection's DatabaseMetaData and then calls createTables. createTables
 * reads the names of the tables that already exist and runs the matching CREATE TABLE statement
 * only for each missing table, before moving on to the column step. The helpers share the cached
 * metadata field, so update() has to run before any of them.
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

public class AvailibityTableUpdater
{

    private Database db;
    private HashMap<String,String> tables = new HashMap<>();

    private DatabaseMetaData meta;

    public AvailibityTableUpdater(Database db)
    {
        this.db = db;
    }

    /**
     * Returns false when the metadata cannot be read or a creation statement reports an error;
     * exceptions are printed and turned into false instead of being thrown.
     */
    public boolean update()
    {
        try
        {
            this.meta = db.conn.getMetaData();
            return createTables();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean createTables()throws Exception
    {
        tables.put("sra_available", "CREATE TABLE IF NOT EXISTS sra_available ( tm integer default 0, type integer default 0, id integer default 0, alert integer default 0, status integer default 0);");
        tables.put("sra_available_change", "CREATE TABLE IF NOT EXISTS sra_available_change ( id integer PRIMARY KEY, start integer default 0, end integer default 0, type integer default 0, itemid integer default 0, status integer default 0);");

        HashMap<String,Boolean> tablesDB = new HashMap<>();
        // With null catalog, schema, name pattern and types, every table the connection can see is
        // listed.
        ResultSet rsMetaTbl = meta.getTables(null, null, null, null);
        while (rsMetaTbl.next())
        {
            String tbl = rsMetaTbl.getString("Table_NAME");
            Debugger.print("Stats Table:"+tbl);
            tablesDB.put(tbl,true);
        }

        for(Map.Entry<String,String> entry : tables.entrySet())
        {
            String table = entry.getKey();
            // The check is an exact, case-sensitive HashMap key match against the names read
            // above.
            if(tablesDB.containsKey(table))
                continue;
            String sql = entry.getValue();
            QueryResult qResult = db.executeStructuralQuery(sql);
            // Stops at the first failing statement, so tables later in the map's unspecified order
            // stay uncreated until the next update call.
            if(qResult.error)
                return false;
            Debugger.print("Stats Table Created:"+table);
        }

        // Failures in the column step are printed but do not change the true result.
        try
        {
            updateColumns();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return true;
    }

    private boolean updateColumns()throws Exception
    {
        return true;
    }


    private boolean alter(String colSQL)
    {
        Debugger.print("Alter DB:"+colSQL);
        QueryResult result = db.executeStructuralQuery(colSQL);
        return !result.error;
    }

    private boolean columnExist(String tbl,String col)
    {
        try
        {
            ResultSet  rs =  meta.getColumns(null, null, tbl, col);
            return rs.next();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

}
