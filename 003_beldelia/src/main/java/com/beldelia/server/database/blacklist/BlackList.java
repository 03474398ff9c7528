/*
 * Keeps blacklist entries and their ordered rules in two SQLite tables and mirrors them in memory
 * as groups keyed by the entry key, each indexed by database id. init must run before any other
 * method, because it stores the database and loads the mirror through read. add, update and remove
 * write to the database first and change memory only after every statement succeeds. A failure
 * midway returns an error after the earlier statements have already been executed.
 */
package com.beldelia.server.database.blacklist;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.CallResult;

import java.util.concurrent.ConcurrentHashMap;

public class BlackList {

    private static DatabaseSQLite db;
    /**
     * Key is the entry key; a group is created on first use and dropped by remove once it has no
     * entries.
     */
    private static ConcurrentHashMap<String, BlackListGroup> groups = new ConcurrentHashMap<>( );

    public static void init( DatabaseSQLite db ) {
        BlackList.db = db;
        read( );
    }

    public static CallResult add( BlackListEntry entry ) {
        long time = System.currentTimeMillis( );
        QueryResult cr = db.executeBlocked( "insert into blacklistentry (key,type,alerttype,enabled,description,changed) values(?,?,?,?,?,?)",
                entry.key, entry.type, entry.alerttype, entry.enabled ? 1 : 0, entry.description, time );

        if ( cr.error ) {
            return CallResult.error( "Database error while adding blacklist entry" );
        }

        // The new id is found again by key and the exact changed time written above. A result
        // below 1 is taken as not found.
        long id = db.selectID( "select id from blacklistentry where key=? and changed=?", entry.key, time );
        if ( id < 1 ) {
            return CallResult.error( "Cannot get entry id" );
        }

        for ( BlackListRule rule : entry.rules ) {
            cr = db.executeBlocked( "insert into blacklistrule (blacklistid,attribute,operator,value,ruleorder) values(?,?,?,?,?)",
                    id, rule.name, rule.operator, rule.value, rule.order );

            if ( cr.error ) {
                return CallResult.error( "Database error while adding rules" );
            }
        }

        // id and changed are set only after all rule inserts succeed, so a failed add leaves the
        // entry unchanged.
        entry.id = id;
        entry.changed = time;

        BlackListGroup bg = groups.get( entry.key );
        if ( bg == null ) {
            bg = new BlackListGroup( entry.key );
            groups.put( bg.key, bg );
        }

        bg.put( entry );

        return CallResult.success( );
    }

    public static CallResult remove( String group, long id ) {
        BlackListGroup bg = groups.get( group );
        if ( bg == null ) {
            return CallResult.error( "Blacklist entry group is not found for the key " + group );
        }
        // Rules are deleted before their entry, so no rule row is left pointing at a removed id.
        QueryResult cr = db.executeBlocked( "delete from blacklistrule where blacklistid=?", id );
        if ( cr.error ) {
            return CallResult.error( "Database error while removing blacklist rules" );
        }
        cr = db.executeBlocked( "delete from blacklistentry where id=?", id );
        if ( cr.error ) {
            return CallResult.error( "Database error while removing blacklist entry" );
        }
        // The database rows are gone even when the id is not present in this group's memory.
        bg.remove( id );
        if ( bg.empty( ) ) {
            groups.remove( group );
        }
        return CallResult.success( );
    }

    public static CallResult update( BlackListEntry entry ) {

        long time = System.currentTimeMillis( );

        // key is not among the updated columns, so the stored key stays as it was inserted.
        QueryResult cr = db.executeBlocked( "update blacklistentry set type=?,alerttype=?,enabled=?,description=?,changed=? where id=?",
                entry.type, entry.alerttype, entry.enabled ? 1 : 0, entry.description, time, entry.id );

        if ( cr.error ) {
            return CallResult.error( "Database error while updating blacklist entry" );
        }

        // Rules are replaced as a whole: all old rows are deleted and the current list is inserted
        // again.
        cr = db.executeBlocked( "delete from blacklistrule where blacklistid=?", entry.id );

        if ( cr.error ) {
            return CallResult.error( "Database error while removing old blacklist rules" );
        }

        for ( BlackListRule rule : entry.rules ) {
            cr = db.executeBlocked( "insert into blacklistrule (blacklistid,attribute,operator,value,ruleorder) values(?,?,?,?,?)",
                    entry.id, rule.name, rule.operator, rule.value, rule.order );

            if ( cr.error ) {
                return CallResult.error( "Database error while adding rules" );
            }
        }

        entry.changed = time;
        BlackListGroup bg = groups.get( entry.key );
        if ( bg == null ) {
            bg = new BlackListGroup( entry.key );
            groups.put( bg.key, bg );
        }

        // Replaces any in-memory entry with the same id in the group named by entry.key.
        bg.put( entry );

        return CallResult.success( );
    }

    public static CallResult enable( String group, long id, boolean enabled ) {

        BlackListGroup bg = groups.get( group );
        if ( bg == null ) {
            return CallResult.error( "Cannot find related black list entry group" );
        }

        BlackListEntry entry = bg.get( id );
        if ( entry == null ) {
            return CallResult.error( "Cannot find related black list entry" );
        }

        // The in-memory flag changes before the database write, so after a database error it
        // already holds the new value.
        entry.enabled = enabled;
        long time = System.currentTimeMillis( );

        QueryResult cr = db.executeBlocked( "update blacklistentry set enabled=?,changed=? where id=?",
                enabled ? 1 : 0, time, id );

        if ( cr.error ) {
            return CallResult.error( "Database error while updating blacklist entry" );
        }

        return CallResult.success( );
    }

    public static BlackListGroup group( String key ) {
        return groups.get( key );
    }

    private static void read( ) {

        // The inner join loads only entries that have at least one rule. Ordering by id, then
        // ruleorder, appends rules in order.
        GenericTable t = db.getData( "select "
                + "e.id,e.key,e.type,e.alerttype,e.enabled,e.description,e.changed,"
                + "r.attribute,r.operator,r.value,r.ruleorder from blacklistentry e "
                + " JOIN blacklistrule r ON r.blacklistid = e.id ORDER BY e.id, r.ruleorder" );

        while ( t.next( ) ) {
            long id = t.getLong( "id" );
            String key = t.getString( "key" );
            String type = t.getString( "type" );

            BlackListGroup bg = groups.get( key );
            if ( bg == null ) {
                bg = new BlackListGroup( key );
                groups.put( key, bg );
            }

            // The first row for an id creates the entry from its columns; later rows for the same
            // id only add rules.
            BlackListEntry entry = bg.get( id );
            if ( entry == null ) {
                entry = new BlackListEntry( key, type );
                entry.id = id;
                entry.alerttype = t.getByte( "alerttype" );
                entry.enabled = t.getBoolean( "enabled" );
                entry.description = t.getString( "description" );
                entry.changed = t.getLong( "changed" );
                bg.put( entry );
            }

            BlackListRule rule = new BlackListRule( );
            rule.name = t.getString( "attribute" );
            rule.operator = t.getString( "operator" );
            rule.value = t.getString( "value" );
            rule.order = ( int ) t.getLong( "ruleorder" );
            entry.rules.add( rule );
        }

    }

}
