/*
 * Moves data out of the main database into the SAP database held by Manager and deletes the files
 * of a retired standalone database. check() first copies sap_white_list rows into the SAP database
 * and drops the main copy, then removes the saptablelocklogs files under data/. Each step has its
 * own try block so a failure in one does not stop the other. Outcomes are written only to the
 * daily migrator log; check() returns success in every case.
 */
package com.beldelia.server.database;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;

public class DatabaseMigration
{
    private Manager manager;

    public DatabaseMigration(Manager manager)
    {
        this.manager = manager;
    }

    public CallResult check()
    {
        log("Migrator check");

        try
        {
            checkSAPWhiteList();
        }
        catch (Exception ex)
        {
            error(Utils.exception(ex));
        }

        try
        {
            remove();
        }
        catch (Exception ex)
        {
            error(Utils.exception(ex));
        }
        return CallResult.success();
    }

    private CallResult checkSAPWhiteList()
    {
        if(!manager.database.tableExist("sap_white_list"))
        {
            log("sap_white_list does not exist in main db");
            return CallResult.success();
        }
        error("sap_white_list exist in main db. Starting migration.");

        String sql = "select sid from sap_white_list limit 1";

        boolean checkResult = manager.dbSAP.doesExist(sql);
        log("data in sap_white_list exist in sap db : " +checkResult);

        // If the SAP database already holds at least one row, both the copy and the drop are
        // skipped, and the main table is left in place.
        if(checkResult)
            return CallResult.success();

        SRQueryBatch batch = new SRQueryBatch("migrator_sap_white_list");
        // ON CONFLICT(hash) DO NOTHING skips rows whose hash is already present, so repeating the
        // copy does not duplicate them.
        batch.sql = "insert into sap_white_list (sid,app,value,hash) values(?,?,?,?) ON CONFLICT(hash) DO NOTHING";

        GenericTable data = manager.database.getData("select sid,app,value,hash from sap_white_list");
        while(data.next())
            batch.add(new SRQuery("",data.getLong("sid"),data.getString("app"),data.getString("value"),data.getString("hash")));

        if(!batch.isEmpty())
        {
            QueryResult qResult = manager.dbSAP.executeBlocked(batch);
            // A failed batch returns before the drop, so the source table is kept for a later
            // check.
            if(qResult.error)
                return error("Batch error - "+qResult.errorMessage);
            log("Batch executed - " +batch.sql);
        }


        String drop = "drop table sap_white_list";
        QueryResult qDrop = manager.database.executeStructuralQuery(drop);
        if(qDrop.error)
            return error("Drop table error - "+qDrop.errorMessage);
        log("Table drop completed - sap_white_list");

        return CallResult.success();
    }

    private void remove()
    {
        String[] tables = {"saptablelocklogs"};
        for(String table: tables)
            removeDB(table);
    }

    /**
     * Deletes the SQLite database file together with its -shm and -wal companion files, for
     * example data/saptablelocklogs.db, .db-shm and .db-wal.
     */
    private void removeDB(String table)
    {
        String[] files = {"data/"+table+".db","data/"+table+".db-shm","data/"+table+".db-wal"};
        for( String file : files)
            Utils.removeFile(file);
    }


    private boolean log(String message)
    {
        SRFileLogger.logDaily("migrator",message);
        return true;
    }

    /**
     * Writes the message to the migrator log with an ERROR prefix and returns it wrapped in an
     * error CallResult.
     */
    private CallResult error(String message)
    {
        SRFileLogger.logDaily("migrator","ERROR - "+message);
        return CallResult.error(message);
    }

}
