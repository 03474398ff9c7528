/*
 * Builds a JSON description of one database by asking the host agent through two web-service
 * requests, one for status and components and one for properties. It then adds the host and
 * database fields and the health result from the database connector. Reading the components also
 * replaces the component list kept on the database, and reading the properties can set the
 * database port. Each request goes through a new client that is given the database name and type.
 */
package com.beldelia.server.sap;

import com.beldelia.common.saphostcontrol.DatabaseComponent;
import com.beldelia.common.saphostcontrol.DatabaseStatus;
import com.beldelia.common.saphostcontrol.GetDatabasePropertiesResponse;
import com.beldelia.common.saphostcontrol.GetDatabaseStatusResponse;
import com.beldelia.common.saphostcontrol.Property;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SRParameters;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.network.SAPWSRequest;

import java.util.List;

public class SAPDatabaseInformation
{
	private SRDatabase database;
	private Host host;
	/**
	 * Holds the port found in the connect address by the last properties call; it stays 0 until a
	 * port is found.
	 */
	private volatile int port = 0;

	public SAPDatabaseInformation(SRDatabase db)
	{
		database = db;
		host = db.host();
	}

	public String get()
	{
		SRJson json = new SRJson();

		SAPWSClient client = client();

		components(client, json);
		// Properties are read before `database.port` is added to the JSON, so a port set from the
		// connect address already shows up in it.
		properties(client, json);

		json.add("ip", host.ip);
		json.add("hostName", host.name);
		json.add("name", database.name);
		json.add("sid", database.SID);
		json.add("scode", database.sCode());
		json.add("port", database.port);

		json.add("foundport", this.port);

		json.add("type", database.type);
		json.add("typeName", database.typeName);

		CallResult cr = connected();
		json.add("healthy", cr.error ? (cr.message + " " + cr.exception) : "Healthy");

		return json.toString();
	}

	/** Reads the components from the host agent (GetDatabaseStatus) and hands them on to the database. */
	public void readComponents()
	{
		components(client(), new SRJson());
	}

	private SAPWSClient client()
	{
		SAPWSClient client = new SAPWSClient(host);
		client.setArguments(new SRParameters("Database/Name", database.name, "Database/Type", database.type));
		return client;
	}

	private void components(SAPWSClient client, SRJson json)
	{
		SRJsonNode compArray = json.addArray("components");

		SAPWSRequest request = client.request("GetDatabaseStatus", GetDatabaseStatusResponse.class, null);
		// If the request fails, the function returns before the database's component list is
		// cleared, so the old components are kept.
		if(request.error)
		{
			json.add("statusText", "Error:" + request.errorMessage);
			return;
		}
		GetDatabaseStatusResponse resp = (GetDatabaseStatusResponse) request.object;
		DatabaseStatus status = resp.getStatus();
		List<DatabaseComponent> comps = resp.getResult().getItem();

		json.add("statusText", status.value());

		// The database keeps the components of this answer only (databases?op=components, dashboard).
		database.getComponents().clear();
		SRJsonNode comp, props, prop;
		for(DatabaseComponent cmp : comps)
		{
			comp = new SRJsonNode();
			SRDatabaseComponent component = new SRDatabaseComponent();
			component.statusText = cmp.getMStatus().value();

			comp.add("status", cmp.getMStatus().value());
			props = comp.addArray("properties");

			for(Property p : cmp.getMProperties().getItem())
			{
				prop = new SRJsonNode();
				prop.add("key", p.getMKey());
				prop.add("value", p.getMValue());
				props.addToArray(prop);

				// Only these three keys are copied into the component; every other key appears
				// only in the JSON.
				switch(p.getMKey())
				{
					case "Database/ComponentName": component.name = p.getMValue(); break;
					case "Database/ComponentDescription": component.description = p.getMValue(); break;
					case "Database/ComponentStatusDescription": component.statusDescription = p.getMValue(); break;
				}
			}

			compArray.addToArray(comp);
			database.addComponent(component);
		}
	}

	private void properties(SAPWSClient client, SRJson json)
	{
		SRJsonNode propsArray = json.addArray("properties");
		SAPWSRequest req = client.request("GetDatabaseProperties", GetDatabasePropertiesResponse.class, null);
		if(req.error)
		{
			json.add("propertyStatus", "Error:" + req.errorMessage);
			return;
		}

		json.add("propertyStatus", "OK");
		GetDatabasePropertiesResponse resp = (GetDatabasePropertiesResponse) req.object;

		List<Property> props = resp.getResult().getItem();
		SRJsonNode prop;
		for(Property p : props)
		{
			prop = new SRJsonNode();
			String key = p.getMKey();
			String value = p.getMValue();

			prop.add("key", key);
			prop.add("value", value);
			propsArray.addToArray(prop);

			// Take the port from the connect address and use it when none is configured
			if(key.equals("Database/ConnectAddress"))
			{
				// For example, "Host=db1;Port=30015" gives "Port" and "30015", so the port becomes
				// 30015. Pieces without "=" are skipped, and the first "Port" entry ends the loop.
				String[] ss = value.split(";");
				for(int i = 0; i < ss.length; i++)
				{
					String[] parts = ss[i].split("=");
					if(parts.length < 2)
						continue;
					if(!parts[0].equalsIgnoreCase("Port"))
						continue;

					this.port = Utils.toInt(parts[1]);

					// A configured port is never replaced; the port found here is used only when
					// none is set.
					if(database.port == 0 && this.port > 0)
						database.setPort(this.port);

					break;
				}
			}
		}

	}

	private CallResult connected()
	{
		return this.database.connector.healthy();
	}

}
