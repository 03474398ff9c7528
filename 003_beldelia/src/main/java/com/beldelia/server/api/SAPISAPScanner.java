/*
 * Queries a remote host's web service for its instances and databases and flattens both into one
 * JSON reply. The host comes from the "ip" parameter or, when hostid is positive, from the name of
 * that registered host. ListInstances and then ListDatabases go through the same client, and a
 * failure in either returns its error message at once, so no partial JSON is ever built. Instances
 * become small objects, while each database's own properties and its components' properties are
 * joined into newline-separated key:value text.
 */
package com.beldelia.server.api;

import com.beldelia.common.saphostcontrol.ArrayOfDatabase;
import com.beldelia.common.saphostcontrol.ArrayOfSAPInstance;
import com.beldelia.common.saphostcontrol.Database;
import com.beldelia.common.saphostcontrol.DatabaseComponent;
import com.beldelia.common.saphostcontrol.ListDatabasesResponse;
import com.beldelia.common.saphostcontrol.ListInstancesResponse;
import com.beldelia.common.saphostcontrol.Property;
import com.beldelia.common.saphostcontrol.SAPInstance;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.network.SAPWSRequest;

import java.util.List;

/**
 * Request SAP instances/dbs using SAP Web Service
 */
public class SAPISAPScanner {
		
	private RequestContainer api;
	
	public SAPISAPScanner(RequestContainer api)
	{
		this.api=api;
	}	

	public String get()
	{
		String ip=Web.getParameterString(api.request, "ip");
		int hostid=Web.getParameterInteger(api.request, "hostid");
		// A positive hostid replaces any ip given, so hostid=7 with ip=x scans the host named by
		// entry 7, not x.
		if (hostid>0) ip=((Host)api.manager.hosts.get(hostid)).name;
		// The emptiness check comes after the hostid lookup, so a request carrying only hostid
		// passes it.
		if (ip.isEmpty()) return JsonUtils.error("Incorrect parameter");
		
		SAPWSRequest response;
		
		SAPWSClient client=new SAPWSClient(ip);
		
		response=client.request("ListInstances", ListInstancesResponse.class, null);
		// Databases are only requested once instances succeeded; an instance error is returned
		// without the second call.
		if (response.error) return SRJson.error(response.errorMessage).toString();
		ArrayOfSAPInstance instances=((ListInstancesResponse)response.object).getAInstances();
		
		response=client.request("ListDatabases", ListDatabasesResponse.class, null);
		if (response.error) return SRJson.error(response.errorMessage).toString();
		ArrayOfDatabase dbs=((ListDatabasesResponse)response.object).getResult();
		
		SRJson json=new SRJson();
		List<SAPInstance> listinstances=instances.getItem();
		SRJsonNode jninstances=json.addArray("instances");
		
		for(int i=0; i<listinstances.size(); i++)
		{
			SAPInstance inst=listinstances.get(i);
			SRJsonNode jninstance=new SRJsonNode();
			// The id is the position in the returned list (0, 1, 2, ...), not a field of the
			// instance.
			jninstance.add("id", i);
			jninstance.add("nr", inst.getMSystemNumber());
			jninstance.add("host", inst.getMHostname());
			jninstance.add("sapversion", inst.getMSapVersionInfo());
			jninstance.add("sid", inst.getMSid());
			jninstances.addToArray(jninstance);
		}

		SRJsonNode jndbs=json.addArray("databases");
		
		List<Database> listdbs=dbs.getItem();
		for(int i=0; i<listdbs.size(); i++)
		{
			Database db=listdbs.get(i);
			SRJsonNode jndb=new SRJsonNode();			
			
			// Collects the database's own properties as one "key:value\n" per property, e.g. two
			// properties give "a:1\nb:2\n".
			String tmp="";
			String components="";
			final List<Property> properties=db.getMDatabase().getItem();
			for(Property p:properties)
			{
				tmp+=p.getMKey()+":"+p.getMValue()+"\n";
			}			
			
			final List<DatabaseComponent> dbcomponents=db.getMComponents().getItem();
			for(DatabaseComponent component:dbcomponents)
			{
				final List<Property> properties2=component.getMProperties().getItem();
				for(Property p:properties2)
				{
					components+=p.getMKey()+":"+p.getMValue()+"\n";
				}
				// A blank line closes each component's block, so one component with one property
				// yields "k:v\n\n" and components stay separable in the single string.
				components+="\n";
			}

			jndb.add("id", i);
			jndb.add("properties", tmp);
			// The status is sent as the enum's value() string, not its Java name.
			jndb.add("status", db.getMStatus().value());
			jndb.add("components", components);
			jndbs.addToArray(jndb);
		}
				
		return json.toString();
	}
}
