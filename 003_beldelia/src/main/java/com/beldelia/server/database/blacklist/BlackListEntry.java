/*
 * Holds one blacklist entry with its rules in list order; id stays 0 until BlackList.add or read
 * assigns the database id.
 */
package com.beldelia.server.database.blacklist;

import java.util.ArrayList;

public class BlackListEntry {

    public long id = 0;//Database id
    public ArrayList<BlackListRule> rules = new ArrayList<>( );
    public String key = "";
    public String type = "";
    public byte alerttype = 0;
    public boolean enabled = true;
    public String description = "";
    public long changed = 0;

    public BlackListEntry( String key, String type ) {
        this.key = key;
        this.type = type;
    }
}
