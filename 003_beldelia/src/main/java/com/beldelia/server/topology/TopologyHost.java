/*
 * A topology unit backed by a Host, whose id "host_" plus the host id matches the keys Topology
 * uses. save writes the unit's layout fields to sr_topology, as an update when a row with that
 * itemid exists and as an insert otherwise.
 */
package com.beldelia.server.topology;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.CallResult;
import com.beldelia.server.host.Host;

public class TopologyHost extends TopologyUnit
{

	/**
	 * The Host is held so Topology.json can read its live status and names.
	 */
	public Host host;
	
	public TopologyHost(Host host)
	{
		this.type = TopologyUnitType.HOST;
		this.id = "host_" + host.id;
		this.hostID = host.id;		
		this.host = host;	
		this.name = host.name;			
	}
		
	@Override
    public CallResult save(DatabaseSQLite database)
    {    	    	
    	String sql = "";
        // Both statements bind the same ten values in the same order, ending with itemid, so one
        // executeBlocked call serves either branch.
        if (database.doesExist("select id from sr_topology where itemid=?",id))
        	sql = "update sr_topology set x1=?,"
                    + "\t\ty1=?,"
                    + "\tx2=?,"
                    + "\ty2=?,"
                    + "\ttype=?,"
                    + "\t\ttype2=?,"
                    + "name=?,"
                    + "json=?,"
                    + "hidden=? "
                    + "where itemid=?";
            else
            sql = "insert into sr_topology (x1,y1,x2,y2,type,type2,name,json,hidden,itemid) values(?,?,?,?,?,?,?,?,?,?)";
            
            // The caller waits until the database call has finished.
            QueryResult result = database.executeBlocked(sql, x, y, x2, y2, type, type2, name, json, hidden, this.id);
            
            if (result.error) return CallResult.error(result.errorMessage);  
            else
            	return CallResult.success();
    }

	
}
