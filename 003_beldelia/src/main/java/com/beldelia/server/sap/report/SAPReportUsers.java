/*
 * Loads every user row stored for one SAP system from the local sr_sap_users table into a map
 * keyed by user name. Each loaded user is written to a daily log file named after the system. The
 * stored listener hears once, with either success or an error message. Exceptions from the query
 * or from row reading are caught in load and turned into that error call.
 */
package com.beldelia.server.sap.report;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.sap.rfc.SAPUser;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;

import java.util.HashMap;

public class SAPReportUsers {

	public HashMap<String,SAPUser>	users		= new HashMap<>();
	private CallListener			listener;
	private SAPSystem				system;
	
	public SAPReportUsers(SAPSystem system) {
		this.system=system;
	}
		
	/**
	 * The listener is stored before loading, so that both error and completed can reach it from
	 * any path.
	 */
	public void load(SAPRFCController rfc, CallListener listener) {
		this.listener=listener;
		try {
			_load(rfc);
		}catch(Exception ex) {
			error(Utils.exception(ex));
		}
		
	}
	
	private boolean _load(SAPRFCController rfc) {
		GenericTable table=system.manager().dbSAP.getData(""
				+ "select "
				+ "name,owner,created,lastlogindate,lastlogintime,inactivedays,"
				+ "passwordcreationdate,type,cls,locked,lockdate,lockreason,"
				+ "validfrom,validto,valid"
				+ " from sr_sap_users where sid=?", system.id);
		// A query error is logged and reported to the listener, and no rows are read.
		if (table.error) return error(table.errorMessage);
		loaded(table);
		return true;
	}
	
	private boolean loaded(GenericTable table) {
		while (table.next()) {
			SAPUser u=new SAPUser();
			u.name		=table.getString("name");
			u.created	=table.getString("created");
			u.lastLogin	=table.getString("lastlogindate");
			u.type		=table.getString("type");
			u.inactiveDays=table.getLong("inactivedays");
			u.locked	=table.getBoolean("locked");
			u.lockDate	=table.getString("lockdate");
			u.lockReason=table.getString("lockreason");
			u.cls		=table.getString("cls");
			u.owner		=table.getString("owner");
			u.type		=table.getString("type");
			u.valid		=table.getBoolean("valid");
			// A later row with the same name replaces the earlier user in the map.
			this.users.put(u.name, u);
			log(u.name+" VALID:"+u.valid+" LOCKED:"+u.locked);
		}
		
		
		completed(CallResult.success());
		return true;
	}
	
	private void log(String data) {
		// The log file name holds the system code and id, so each system gets its own daily log.
		SRFileLogger.logDaily("sap_report_users_"+system.getCode()+"_"+system.id,data);
	}
	
	private boolean error(String message) {
		log("ERROR "+message);
		completed(CallResult.error(message));
		return false;
	}
		
	/**
	 * With no listener nothing is notified. An exception thrown by the listener is logged and not
	 * passed back to the loader.
	 */
	private void completed(CallResult result) {
		if (listener==null) return;
		try {
			listener.completed(result);
		}catch(Exception ex) {
			log("ERROR - Completed "+Utils.exception(ex));
		}
	}
	
	public SAPUser get(String name,int type) {
		return users.get(name);
	}
	
	
}
