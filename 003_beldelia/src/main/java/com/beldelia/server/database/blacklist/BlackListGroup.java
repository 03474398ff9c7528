/*
 * Holds the entries that share one key, indexed by database id. put replaces an entry with the
 * same id, and a group built before an id is assigned stores it under 0.
 */
package com.beldelia.server.database.blacklist;

import java.util.concurrent.ConcurrentHashMap;

public class BlackListGroup {
    
    public ConcurrentHashMap<Long,BlackListEntry> entries = new ConcurrentHashMap<>();
    public String key = "";
    
    public BlackListGroup( String key ){
        this.key=key;
    }

    public void put(BlackListEntry entry) {
        entries.put(entry.id, entry);
    }
    
    public void remove( long id ){
        this.entries.remove(id);
    }

    public boolean empty() {
        return entries.isEmpty();
    }
    
    public BlackListEntry get( long id ){
        return entries.get(id);
    }

}
