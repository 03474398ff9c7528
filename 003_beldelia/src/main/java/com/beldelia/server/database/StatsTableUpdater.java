/*
 * Makes sure the statistics tables and their later columns exist in the given database. update
 * reads the connection's metadata, and createTables fills a name-to-CREATE map, lists the tables
 * already present, and runs the statement for each missing one. It then calls updateColumns, which
 * adds columns that tables created from an older schema lack. meta is set by update and used by
 * columnExist, so update is the only entry point.
 */
package com.beldelia.server.database;

import com.beldelia.common.database.Database;
import com.beldelia.common.utils.Debugger;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class StatsTableUpdater {

    private Database db;
    /**
     * Keyed by table name; HashMap iteration gives no fixed order, so tables may be created in any
     * order.
     */
    private HashMap<String, String> tables = new HashMap<>( );
    private DatabaseMetaData meta;

    public StatsTableUpdater( Database db ) {
        this.db = db;
    }

    public boolean update( ) {

        try {
            meta = db.conn.getMetaData( );
            // Any exception, including one from reading the metadata, makes update return false.
            return createTables( );
        } catch ( Exception e ) {
            e.printStackTrace( );
        }

        return false;
    }

    private boolean createTables( ) throws Exception {

        this.tables.put( "srs_r3trans",
                "CREATE TABLE IF NOT EXISTS srs_r3trans ( "
                + "tm integer default 0, "
                + "dbid integer default 0, "
                + "hostid integer default 0, "
                + "status integer default 0, "
                + " output TEXT default NULL, "
                + " responsetime   integer default 0"
                + ");"
        );

        this.tables.put( "srs_cpumem",
                "CREATE TABLE IF NOT EXISTS srs_cpumem ( "
                + "tm integer default 0, "
                + "hostid integer default 0, "
                + "cpu integer default 0, "
                + " memory   integer default 0, "
                + " swap   integer default 0, "
                + " virtual   integer default 0"
                + ");"
        );

        // hash is UNIQUE, so SQLite rejects a second row with the same hash value.
        this.tables.put( "srs_cpumem_hourly",
                "CREATE TABLE IF NOT EXISTS srs_cpumem_hourly ( "
                + "tm integer default 0, "
                + "hour integer default 0, "
                + "day integer default 0, "
                + "month integer default 0, "
                + "hostid integer default 0, "
                + "cpu integer default 0, "
                + " memory   integer default 0, "
                + " swap   integer default 0, "
                + " virtual   integer default 0, "
                + "hash TEXT UNIQUE"
                + ");"
        );

        //System Panel Status Table
        this.tables.put( "srs_total_alerts",
                "CREATE TABLE IF NOT EXISTS srs_total_alerts ( "
                + "tm integer default 0, "
                + "total integer default 0, "
                + "active integer default 0, "
                + "unknown integer default 0, "
                + "info integer default 0, "
                + "warning integer default 0, "
                + "critical integer default 0, "
                + "fatal integer default 0, "
                + "datetime text"
                + ");"
        );

        //DB SIZE STATS TABLE
        this.tables.put( "srs_db_size",
                "CREATE TABLE IF NOT EXISTS srs_db_size ( "
                + "tm integer default 0, "
                + "dbid integer default 0, "
                + "sid integer default 0, "
                + "hid integer default 0, "
                + "datasize integer default 0, "
                + "datafilesize integer default 0, "
                + "dataused integer default 0, "
                + "logsize integer default 0, "
                + "logfilesize integer default 0, "
                + "logused integer default 0, "
                + "tracesize integer default 0, "
                + "tracefilesize integer default 0, "
                + "traceused integer default 0, "
                + "datetime text, "
                + "day integer, "
                + "month integer"
                + ");"
        );

        HashMap<String, Boolean> tablesExist = new HashMap<>( );
        // Null arguments list every table. JDBC matches column labels without regard to case, so
        // "Table_NAME" reads the TABLE_NAME column.
        ResultSet rs = meta.getTables( null, null, null, null );
        while ( rs.next( ) ) {
            tablesExist.put( rs.getString( "Table_NAME" ), true );
        }

        for ( Map.Entry<String, String> en : this.tables.entrySet( ) ) {
            String name = en.getKey( );
            // The name must match exactly. A table that already exists is skipped even if its
            // columns differ, which updateColumns covers.
            if ( tablesExist.containsKey( name ) ) {
                continue;//exist
            }
            String query = en.getValue( );
            if ( db.executeStructuralQuery( query ).error ) {
                Debugger.error( "Cannot create stats database table:" + name );
                // Stops at the first failed create; tables created before it stay in place.
                return false;
            } else {
                Debugger.print( "Stats Table Created:" + name );
            }
        }

        //Update old dbs
        try {
            // The result and any exception are ignored, so a failed column upgrade still leaves
            // update returning true.
            this.updateColumns( );
        } catch ( Exception e ) {
            e.printStackTrace( );
        }

        return true;
    }

    private boolean updateColumns( ) throws Exception {

        // Each step adds a column only when it is missing, so tables just created from the full
        // statements need no change; the first failed alter skips the rest until the next run.
        if ( !this.columnExist( "srs_r3trans", "hostid" ) ) {
            if ( !alter( "ALTER TABLE srs_r3trans ADD hostid INT DEFAULT 0" ) ) {
                return false;
            }
        }

        if ( !this.columnExist( "srs_r3trans", "output" ) ) {
            if ( !alter( "ALTER TABLE srs_r3trans ADD output TEXT DEFAULT NULL" ) ) {
                return false;
            }
        }

        if ( !this.columnExist( "srs_cpumem", "swap" ) ) {
            if ( !alter( "ALTER TABLE srs_cpumem ADD swap integer default 0" ) ) {
                return false;
            }
        }

        if ( !this.columnExist( "srs_cpumem", "virtual" ) ) {
            if ( !alter( "ALTER TABLE srs_cpumem ADD virtual integer default 0" ) ) {
                return false;
            }
        }

        return true;
    }

    private boolean alter( String s ) {
        Debugger.print( "Alter DB:" + s );
		return !db.executeStructuralQuery( s ).error;
    }
    
    private boolean columnExist( String table, String column ) {

        try {
            // True when metadata reports at least one matching column. A SQLException gives false,
            // which leads to an ALTER attempt.
            return meta.getColumns( null, null,
                    table, column ).next( );
        } catch ( SQLException e ) {
            e.printStackTrace( );
        }
        return false;
    }

}
