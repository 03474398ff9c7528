/*
 * Reads the client table T000 over RFC and keeps one SAPClient per client number, which clients()
 * serialises to JSON. check stores the connector and runs _check, logging any exception instead of
 * passing it on; _check stops early when the connection reports an error or the table read fails.
 * Entries are created the first time a number appears and updated on later reads, and nothing in
 * this class removes one, so a client that disappears from the table stays in the map.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.system.SAPSystem;

import java.util.concurrent.ConcurrentHashMap;

public class SAPClientController {
	
	private SAPSystem system;
	SAPRFCConnector connector;
	
	private ConcurrentHashMap<String,SAPClient> clients = new ConcurrentHashMap<>();

	
	public SAPClientController(SAPSystem system) {
		this.system=system;
	}

	public void check(Instance instance,SAPRFCConnector connector) {
		this.connector=connector;
		try {
			_check(instance,connector);
		} catch (Exception ex) {
			Debugger.error("SAPWorkloadController - "+system.name+" - "+instance.name+" : "+ex.getMessage());
		}
		
		
	}
	
	private boolean _check(Instance instance,SAPRFCConnector connector) throws Exception{
		if(connector.connected().error) return false;
		SAPRFCTableReader rfc = new SAPRFCTableReader(connector);
		rfc.table(SAPRFCTables.T000).fields(new String[] {"MANDT","MTEXT","CCCATEGORY","CCCORACTIV","CCCOPYLOCK","CHANGEDATE","CHANGEUSER"}).read();
		if(rfc.error) {
			return Debugger.error("SAPClientController.check TableReadError :"+rfc.errorText);
		}

		while(true) {
			SAPRFCTableRow row = rfc.next();
			if(row==null) break;
			String mandt = row.get("MANDT");
			String key = mandt;
			String changeDate = row.get("CHANGEDATE");
			SAPClient client = clients.get(key);
			// The name is set only on creation, so a later MTEXT change is not picked up, while
			// change date, user and role are refreshed on every read.
			if(client==null) {
				client=new SAPClient();
				client.number=mandt;
				client.name=row.get("MTEXT");
				clients.put(key,client);
			}
			client.changed=changeDate;
			client.changeUser=row.get("CHANGEUSER");
			client.role=row.get("CCCATEGORY");
			
		}
		
		return true;
		
	}

	/**
	 * synchronized only orders concurrent clients() calls; _check writes without the lock, and
	 * ConcurrentHashMap iteration tolerates those puts.
	 */
	public synchronized String clients() {
		SRJson json = new SRJson();
		SRJsonNode clientArray = json.addArray("clients");
		for(SAPClient sapClient:clients.values()) {
			SRJsonNode node = new SRJsonNode();
			node.add("number", sapClient.number);
			node.add("name", sapClient.name);
			node.add("changed", sapClient.changed);
			// The change user is emitted under the key "chu".
			node.add("chu", sapClient.changeUser);
			node.add("role",sapClient.role);
			clientArray.addToArray(node);
		}
		return json.toString();
	}

}
