/*
 * Collects the SAP instances and databases a host reports through two web-service calls and
 * returns them as one JSON string. get() creates a fresh SRJson, fills the "instances" and
 * "databases" arrays (or an error text for either call), and then always appends the endpoint URL,
 * IP and host name. An exception in either step is only printed, so the caller still gets whatever
 * JSON was built up to that point. The client is bound to the host in the constructor and reused
 * for both calls.
 */
package com.beldelia.server.sap;

import com.beldelia.common.saphostcontrol.Database;
import com.beldelia.common.saphostcontrol.DatabaseComponent;
import com.beldelia.common.saphostcontrol.ListDatabasesResponse;
import com.beldelia.common.saphostcontrol.ListInstancesResponse;
import com.beldelia.common.saphostcontrol.Property;
import com.beldelia.common.saphostcontrol.SAPInstance;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.server.Manager;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.network.SAPWSRequest;

import java.util.List;

public class SAPInformation
{
    private Host host;
    private SAPWSClient wsc;
    
    public String errorText="";
    public boolean error = false;
    
    /**
     * Replaced on every get() call, so it holds the output of the most recent call only.
     */
    public SRJson json;
    public Object data;
        
    public SAPInformation(Manager manager, Host host)
    {
        wsc = new SAPWSClient(host);
        this.host = host;
    }
    
    public String get()
    {
        json = new SRJson();
        
        // getDatabases runs only if getInstances did not throw; a call that merely reports
        // wr.error does not throw, so it leaves a marker and still lets the database list be
        // fetched.
        try
        {
            getInstances(json);
            getDatabases(json);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // These three fields are added after the try block, so they are present even when both
        // web-service calls failed.
        json.add("url",wsc.endPoint);
        json.add("ip",host.ip);
        json.add("hostName",host.name);
        return json.toString();
    }
    
    private void getInstances(SRJson json) throws Exception
    {
        SAPWSRequest wr = wsc.request("ListInstances",ListInstancesResponse.class, null);
        
        // On a failed call the JSON gets an "instanceError" text instead of an "instances" array,
        // so consumers must check for either key.
        if (wr.error)
        {
            json.add("instanceError", wr.errorMessage);
            return;
        }

        ListInstancesResponse resp = (ListInstancesResponse) wr.object;
        SRJsonNode sj = json.addArray("instances");
        List<SAPInstance> instances = resp.getAInstances().getItem();
        for (int i=0;i<instances.size();i++)
        {
            SAPInstance instance = instances.get(i);
            SRJsonNode  sn = new SRJsonNode();
            // "id" is the position in the response list (0, 1, 2, …), not an identifier from SAP,
            // so it is only stable for one response.
            sn.add("id",i);
            sn.add("nr", instance.getMSystemNumber());
            sn.add("host", instance.getMHostname());
            sn.add("sapversion", instance.getMSapVersionInfo());
            sn.add("sid", instance.getMSid());
            sj.addToArray(sn);
        }
    }
    
    private void getDatabases(SRJson json) throws Exception
    {
        SAPWSRequest wr = wsc.request("ListDatabases", ListDatabasesResponse.class,null);
        
        if (wr.error)
        {
            json.add("databaseError", wr.errorMessage);
            return;
        }
        
        ListDatabasesResponse resp = (ListDatabasesResponse) wr.object;
        SRJsonNode dbs = json.addArray("databases");
        List<Database> databases = resp.getResult().getItem();
        for (int i=0;i<databases.size();i++)
        {
            Database database = databases.get(i);
            
            SRJsonNode sn = new SRJsonNode();
            // Both arrays are attached to the node before they are filled, so each database entry
            // has "components" and "properties" even when the lists are empty.
            SRJsonNode sdcomponents = sn.addArray("components");
            SRJsonNode properties = sn.addArray("properties");
            for (Property property : database.getMDatabase().getItem())
            {
                SRJsonNode p = new SRJsonNode();
                String key = property.getMKey();
                String value = property.getMValue();
                
                p.add("key",key);
                p.add("value",value);
                
                // The database's top-level "name" is copied from the property with this exact key;
                // when no such property exists, the entry has no "name".
                if (key.equals("Database/Name"))
                {
                    sn.add("name",value);
                }
                
                properties.addToArray(p);
            }

            for (DatabaseComponent dc : database.getMComponents().getItem())
            {
                SRJsonNode dcNode = new SRJsonNode();
                dcNode.add("status",dc.getMStatus().value());
                
                SRJsonNode dcp = dcNode.addArray("properties");
                for (Property property : dc.getMProperties().getItem())
                {
                    SRJsonNode dcpp = new SRJsonNode();
                    dcpp.add("key",property.getMKey());
                    dcpp.add("value",property.getMValue());
                    
                    dcp.addToArray(dcpp);
                }
                
                sdcomponents.addToArray(dcNode);
            }

            // "id" is the index in the ListDatabases result, added after the nested arrays.
            sn.add("id",i);
            sn.add("status",database.getMStatus().value());
            dbs.addToArray(sn);
        }
        
    }

}
