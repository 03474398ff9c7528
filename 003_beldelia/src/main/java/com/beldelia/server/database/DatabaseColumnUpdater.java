/*
 * Brings an existing schema up to date by adding each column from a fixed list that the database
 * lacks, then passes the raw connection to EnvironmentMigration. update() caches the connection's
 * DatabaseMetaData for columnExist and runs tryUpdate. It reaches the environment step only when
 * every needed ALTER TABLE succeeded. A false from either step, or an SQLException while reading
 * metadata, makes update() return false.
 */
package com.beldelia.server.database;

import com.beldelia.common.database.Database;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.Debugger;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseColumnUpdater
{
    private Database db;
    private DatabaseMetaData meta;

    public DatabaseColumnUpdater(Database db)
    {
        this.db = db;
    }

    /**
     * Columns are added first, and EnvironmentMigration.update is not called at all if any column
     * addition fails.
     */
    public boolean update()
    {
        try
        {
            this.meta = db.conn.getMetaData();
            boolean result = tryUpdate();
            if (!result) {
                return false;
            }
            result = EnvironmentMigration.update(db.conn);
            if (!result) {
                return false;
            }

            return true;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean tryUpdate()throws SQLException
    {
        // Each row holds a table, a column and a definition that is appended as written after the
        // column name, so {units, alias, VARCHAR(50)} becomes ALTER TABLE units ADD alias
        // VARCHAR(50). A repeated row such as units.removed does no harm, because the second check
        // finds the column already there. If a listed table does not exist, its column is reported
        // as missing and the ALTER fails.
        String[][] cols = {
            {"sap_rfc_destinations","create_alert","integer not null default 0"},
            {"sap_rfc_destinations","is_sap","integer not null default 1"},
            {"systems","environment","VARCHAR(3) NOT NULL DEFAULT 'UNK'"},
            {"instances","environment","VARCHAR(3) NOT NULL DEFAULT 'UNK'"},
            {"databases","environment","VARCHAR(3) NOT NULL DEFAULT 'UNK'"},
            {"settings","probeid","integer default 0"},
            {"units","removed","integer default 0"},
            {"units","machine","integer default 0"},
            {"units","alias","VARCHAR(50)"},
            {"units","osuser","VARCHAR(250)"},
            {"units","ospassword","VARCHAR(250)"},
            {"units","osuserupdated","integer default 0"},
            {"units","ostype","integer default 0"},
            {"units","ostitle","VARCHAR(250)  DEFAULT '' "},
            {"units","lastprobeactivity","integer default 0"},
            {"units","maintenancemode","integer default 0"},
            {"units","sendmail","integer default 1"},
            {"units","sendsms","integer default 1"},
            {"units","sendcall","integer default 1"},
            {"units","smshours","TEXT DEFAULT '' "},
            {"units","callhours","TEXT DEFAULT '' "},
            {"units","router","TEXT DEFAULT '' "},

            {"systems","displayorder","integer default 0"},
            {"systems","gid","integer default 0"},
            {"systems","icon","integer default 1"},
            {"systems","hash","VARCHAR(250)"},
            {"systems","maintenancemode","integer default 0"},
            {"systems","timediff","integer default 0"},

            {"alerts","sid","integer default 0"},
            {"alerts","dbid","integer default 0"},
            {"alerts","code","integer default 0"},
            {"alerts","info","TEXT"},
            {"alerts","callsent","integer default 0"},
            {"alerts","ignoreduration","integer default 0"},
            {"alerts","published","integer default 0"},
            {"alerts","removedby","TEXT"},
            {"alerts","statushash","TEXT default '' "},
            {"alerts","gids","TEXT default '' "},
            {"alerts","templateid","integer default 0"},

            {"mon_mails","statuschanged","integer default 0"},
            {"mon_mails","smscreated","integer default 0"},
            {"mon_mails","smssent","integer default 0"},
            {"mon_mails","phonecalled","integer default 0"},
            {"mon_mails","error","TEXT"},

            {"databases","schemaname","VARCHAR(250) default '' "},
            {"databases","schemauser","VARCHAR(250) default '' "},
            {"databases","schemapassword","VARCHAR(250) default '' "},
            {"databases","schemauserupdated","integer default 0"},
            {"databases","autherror","integer default 0"},
            {"databases","connectionstatus","TEXT default '' "},

            {"item_settings","hostid","integer default 0"},
            {"item_settings","itemkey","VARCHAR(200) default '' "},

            {"sr_users","fullname","VARCHAR(200) default '' "},
            {"sr_users","permissions","TEXT default '' "},
            {"sr_users","allowedgroups","TEXT default '' "},
            {"sr_users","description","TEXT default '' "},

            {"units","removed","integer default 0"},

            {"saprfc","status","integer default 0"},
            {"saprfc","host","TEXT default '' "},
            {"saprfc","router","TEXT default '' "},
            {"saprfc","disabled","integer default 0"},

            {"alert_settings","disabled","integer default 0"},
            {"alert_settings","templateid","integer default 0"},
            {"alert_settings","cls","integer default 0"},
            {"alert_settings","unit","text default '' "},
            {"alert_settings","multiplier","integer default 1"},
            {"alert_settings","definfo","integer default 0"},
            {"alert_settings","defwarning","integer default 0"},
            {"alert_settings","defcritical","integer default 0"},
            {"alert_settings","deffatal","integer default 0"},

            {"alert_setting_templates","priority","integer default 0"}
        };

        // Rows are applied top to bottom and processing stops at the first failed ALTER. Columns
        // added before that point remain, so a later run skips them and carries on from the
        // failing row.
        for (int i = 0; i < cols.length; i++) {
            String[] row = cols[i];
            if(!columnExist(row[0],row[1]))
            {
                // Table name, column name and definition are joined with single spaces, so each
                // part must already be valid SQL, including quoted defaults such as 'UNK'.
                boolean result = alter("ALTER TABLE " + row[0] + " ADD " + row[1] + " " + row[2]);
                if (!result) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Logs the statement through Debugger, runs it as a structural query and returns true only
     * when the result carries no error flag.
     */
    private boolean alter(String colSQL)
    {
        Debugger.print("Alter DB:"+colSQL);
        QueryResult result = db.executeStructuralQuery(colSQL);
        return !result.error;
    }

    /**
     * Uses the metadata cached by update(), which must be set before this is called. A metadata
     * error is printed and reported as a missing column, which then leads to an ALTER attempt.
     */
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
