/*
 * Reads and sets the company name and code kept in Settings. info returns both stored values. set
 * needs admin rights and validates the code's characters and both lengths. It saves the name and
 * then the code, and only when both saves succeed does it copy them into manager.company and
 * Data.companyCode, so the copies in memory follow the stored settings.
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Settings;
import com.beldelia.server.Web;

public class SAPICompany
{	
	private RequestContainer api;
	
	public SAPICompany(RequestContainer api)
	{		
		this.api = api;
	}
	
	public String get()
	{
		String op = Web.getParameterString(this.api.request, "op");
		
		switch (op)
		{
			case "info": return this.info();
			case "set": return this.set();
			default: return JsonUtils.error("Incorrect operation");
		}
	}
	
	private String info()
	{
		SRJson json = new SRJson();
		json.add("name", Settings.get("companyname"));
		json.add("code", Settings.get("companycode"));
		
		return json.toString();
	}
	
	private String set()
	{
		if (!this.api.adminUser())
		{
			return JsonUtils.error("Insufficient user privileges");
		}
		
		String name = Web.getParameterString(this.api.request, "name");
		String code = Web.getParameterString(this.api.request, "code");
		
		// The character check runs first, then the limits: the code may be at most 50 characters
		// and the name at most 230.
		if (!Utils.isValidEnglish(code))
		{
			return JsonUtils.error("Code contains unsupported character.");
		}
		
		if (code.length() > 50)
		{
			return JsonUtils.error("Code is too long");
		}
		
		if (name.length() > 230)
		{
			return JsonUtils.error("Name is too long");
		}
		
		CallResult c = null;
		
		c = Settings.save("companyname", name);		
		if (c.error)
		{
			return JsonUtils.error(c.message);
		}
		
		// If this second save fails, the new name is already stored but the copies in memory keep
		// their old values.
		c = Settings.save("companycode", code);
		if (c.error)
		{
			return JsonUtils.error(c.message);
		}		
		
		this.api.manager.company.name = name;
		this.api.manager.company.code = code;
		
		Data.companyCode = code;
		
		return JsonUtils.success();
	}

}
