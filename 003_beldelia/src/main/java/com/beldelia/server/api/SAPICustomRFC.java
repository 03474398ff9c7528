/*
 * Handles web requests that manage the custom RFC function modules tracked for each SAP system,
 * with the "op" parameter choosing the operation. Add, remove and period changes check the user's
 * rights, validate the request, write the rfc_custom_fm table first and then update the system's
 * in-memory list only after that write succeeds, so a failed write leaves both unchanged. Listing
 * reads only the in-memory list, while testing runs the named function once over the system's
 * connected RFC link. Every outcome is returned as a JSON string.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctionName;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.UserRights;

public class SAPICustomRFC
{

	/**
	 * Supplies the HTTP request, the database, the system manager and the rights check used by
	 * every operation.
	 */
	private RequestContainer api;

	public SAPICustomRFC(RequestContainer api)
	{
		this.api = api;
	}

	public String get()
	{
		String op = this.api.request.getParameter("op");

		// Any op value not matched below falls through to the default error response.
		switch (op)
		{
			case "add": return this.add();
			case "test": return this.test();
			case "remove": return this.remove();
			case "changeperiod": return this.changePeriod();
			case "list": return this.list();
			
			default: return JsonUtils.error("Incorrect Operation");
		}
	}

	private String add()
	{
		if (!this.api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		int sid = Web.getParameterInteger(this.api.request, "sid");
		long period = Web.getParameterInteger(this.api.request, "period"); //in milliseconds
		String name = Web.getParameterString(this.api.request, "name");
		
		// Period is in milliseconds and must lie between 60,000 and 86,400,000 inclusive (one
		// minute to one day), so 30000 is rejected and 60000 accepted.
		if (period < 60 * 1000 || period > 60 * 60 * 24 * 1000)
		{
			return JsonUtils.error("Period must be between 60-86400");
		}
		
		
		//check
		if (this.api.db.doesExist("select sid from rfc_custom_fm where sid=? and name=?", sid, name))
		{
			return JsonUtils.error("Already defined");
		}				
		
		SAPSystem system = this.api.manager.systems.get(sid);
		if (system == null)
		{
			return JsonUtils.error("Incorrect systemid:" + sid);
		}
		
		// Also rejects a name already held in memory for this system even when the table has no
		// row for it.
		if (system.rfcCustomFMS.exist(name))
		{
			return JsonUtils.error("Already defined");
		}
		
		long now = System.currentTimeMillis();		
		
		// The created column stores the current epoch time in milliseconds.
		SRQuery q = new SRQuery("insert into rfc_custom_fm(sid,name,period,created) values(?,?,?,?)", sid, name, period, now);
		QueryResult qr = this.api.db.executeBlocked(q);
		
		// On a failed insert the method returns before touching the in-memory list, keeping memory
		// from holding a module the table lacks.
		if (qr.error)
		{
			return JsonUtils.error(qr.errorMessage);
		}
		
		//save
		system.rfcCustomFMS.add(name, period);		
		
		//prepare response
		return JsonUtils.success();
	}
	
	private String remove()
	{
		// Removal is gated by the same ADD right as adding.
		if (!this.api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		int sid = Web.getParameterInteger(this.api.request, "sid");
		String name = Web.getParameterString(this.api.request, "name");
		
		//check
		if (!this.api.db.doesExist("select sid from rfc_custom_fm where sid=? and name=?", sid, name))
		{
			return JsonUtils.error("Not exist");
		}
		
		SAPSystem system = this.api.manager.systems.get(sid);
		if (system == null)
		{
			return JsonUtils.error("Incorrect systemid:" + sid);
		}
		
		SRQuery q = new SRQuery("delete from rfc_custom_fm where sid=? and name = ?", sid, name);
		QueryResult qr = this.api.db.executeBlocked(q);
		
		// The in-memory entry is removed only after the delete reports no error.
		if (qr.error)
		{
			return JsonUtils.error(qr.errorMessage);
		}
		
		//system
		system.rfcCustomFMS.remove(name);	
		
		return JsonUtils.success();
	}
	
	private String changePeriod()
	{
		if (!this.api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		int sid = Web.getParameterInteger(this.api.request, "sid");
		long period = Web.getParameterInteger(this.api.request, "period"); //in milliseconds
		String name = Web.getParameterString(this.api.request, "name");
		
		// Same millisecond bounds as add.
		if (period < 60 * 1000 || period > 60 * 60 * 24 * 1000)
		{
			return JsonUtils.error("Incorrect period value");
		}
		
		//check
		if (!this.api.db.doesExist("select sid from rfc_custom_fm where sid=? and name=?", sid, name))
		{
			return JsonUtils.error("Not exist");
		}
		
		SAPSystem system = this.api.manager.systems.get(sid);
		if (system == null)
		{
			return JsonUtils.error("Incorrect systemid:" + sid);
		}
		
		//update
		SRQuery q = new SRQuery("update rfc_custom_fm set period=? where sid=? and name=?", period, sid, name);
		
		QueryResult qr = this.api.db.executeBlocked(q);
		
		// The in-memory period changes only if the update succeeded.
		if (qr.error)
		{
			return JsonUtils.error(qr.errorMessage);
		}
		
		//system
		system.rfcCustomFMS.changePeriod(name, period);	
		
		return JsonUtils.success();
	}
	
	private String list()
	{	
		// Listing needs no rights check and reflects the system's in-memory list rather than the
		// table.
		int sid = Web.getParameterInteger(this.api.request, "sid");
		
		SAPSystem system = this.api.manager.systems.get(sid);
		if (system == null)
		{
			return JsonUtils.error("Incorrect systemid:" + sid);
		}
		
		return system.rfcCustomFMS.json().toString();
	}
	
	private String test()
	{
		int sid = Web.getParameterInteger(this.api.request, "sid");
		String name = Web.getParameterString(this.api.request, "name");
		
		SAPSystem system = this.api.manager.systems.get(sid);
		if (system == null)
		{
			return JsonUtils.error("Incorrect systemid:" + sid);
		}
		
		// Testing needs a live RFC connection for the system; without one no function is built.
		SAPRFCController c = system.getConnectedRFC();
		
		if (c == null)
		{
			return JsonUtils.error("There is no RFC connection");
		}
		
		// The function is built from the name exactly as given, whether or not it is registered
		// for the system.
		SAPRFCFunction f = c.connector().function(new SAPRFCFunctionName(name));
		f.log = false;
		f.force = true;
		
		// The function is read before it runs; an error at this step returns before execute is
		// called.
		f.read();
		
		if (f.error)
		{
			return JsonUtils.error(f.errorText);
		}		
		
		f.execute();
		
		if (f.error)
		{
			return JsonUtils.error(f.errorText);
		}
		
		// The function's result is returned as JSON built with an argument of 50.
		return f.json(50);
	}	

}
