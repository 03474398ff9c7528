/*
 * Serves the CCMS monitor list and items for the SAP system chosen by "sid". Both go through
 * whichever RFC controller the system reports as connected. An unknown system, or a system with no
 * connected controller, gets a JSON error before any CCMS call is made.
 */
package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;

public class SAPICCMS
{

	private RequestContainer api;

	public SAPICCMS(RequestContainer api)
	{
		this.api = api;
	}

	public String get()
	{
		String op = this.api.request.getParameter("op");

		switch (op)
		{
			case "monitors": return this.monitors();
			case "items": return this.items();
			default: return JsonUtils.error("Incorrect Operation.SAPICCMS:" + op);
		}
	}

	
	private String monitors()
	{		
		int sid = Web.getParameterInteger(this.api.request, "sid");
		
		SAPSystem system = this.api.manager.systems.get(sid);
		
		if (system == null)
		{
			return JsonUtils.error("Incorrect parameter");
		}
		
		SAPRFCController c = system.getConnectedRFC();
		
		if (c == null)
		{
			return JsonUtils.error("There is no RFC connection to any of SAP instance");
		}
		
		return c.ccms().monitorList();
	}
	
	private String items()
	{
		int sid = Web.getParameterInteger(this.api.request, "sid");
		
		SAPSystem system = this.api.manager.systems.get(sid);
		
		if (system == null)
		{
			return JsonUtils.error("Incorrect parameter");
		}
		
		SAPRFCController c = system.getConnectedRFC();
		
		if (c == null)
		{
			return JsonUtils.error("There is no RFC connection to any of SAP instance");
		}
		
		// items calls guiRequest on the controller's CCMS object before reading its items.
		// monitors makes no such call.
		c.ccms().guiRequest();
		
		return c.ccms().items();
	}
	
}
