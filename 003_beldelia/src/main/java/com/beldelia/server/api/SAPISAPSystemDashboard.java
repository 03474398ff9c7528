/*
 * Answers dashboard requests for one system; only op=overview is handled and any other op gets an
 * error. The overview lists the system's instances as JSON objects with id, nr and the name under
 * "nm".
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.sap.Instance;

public class SAPISAPSystemDashboard {
	
	private RequestContainer api;
	
	public SAPISAPSystemDashboard(RequestContainer api)
	{
		this.api=api;
	}
	
	public String get()
	{
		switch(Web.getParameterString(api.request, "op"))
		{
			case "overview":return overview();
		}
		return JsonUtils.error("Incorrect parameter");
	}
	private String overview()
	{
		// The sid is read as an int and widened to long for getList.
		long sid=Web.getParameterInteger(api.request, "sid");
		SRJson json=new SRJson();
		SRJsonNode jnInstances=json.addArray("instances");
		for(Instance inst:api.manager.instances.getList(sid, 0L, false))
		{
			SRJsonNode jn=new SRJsonNode();
			jn.add("id", inst.id);
			jn.add("nr", inst.nr);
			jn.add("nm", inst.name);
			jn.add("nr", inst.nr);
			jnInstances.addToArray(jn);
		}
		return json.toString();
	}
}
