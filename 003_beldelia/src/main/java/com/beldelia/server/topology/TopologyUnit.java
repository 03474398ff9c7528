/*
 * Base for topology layout units: position fields, an id matched against itemid in sr_topology,
 * and an abstract save.
 */
package com.beldelia.server.topology;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.utils.CallResult;

public abstract class TopologyUnit {

	public int x = 0;
	public int y = 0;
	public int x2 = 0;
	public int y2 = 0;	
	/**
	 * Topology looks up the host by this value for units of type HOST.
	 */
	public int hostID = 0;
	
	public String id = "";
	public byte type = 0;
	public byte type2 = 0;
	public String name = "";	
	public byte hidden = 0;
	public String json = "";
		
	public abstract CallResult save(DatabaseSQLite database); 			
}
