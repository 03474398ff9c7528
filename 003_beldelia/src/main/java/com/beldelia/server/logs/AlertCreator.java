/*
 * Builds SRAlert records from monitored items and hands them to the manager's alert queue,
 * applying the alert setting looked up for the item and code. offer lets that setting pick the
 * alert type for a timestamp and drops disabled or typeless alerts, while queue takes the type
 * from the caller. create fills the alert according to the item's exact class, linking SAP system,
 * host, group ids and maintenance state. It then stamps every time field with the same current
 * clock value.
 */
package com.beldelia.server.logs;

import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.Manager;
import com.beldelia.server.host.AppHost;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.Item;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;

public class AlertCreator
{
    private Manager manager=null;

    /**
     * The manager is taken from the Alerts object once, at construction.
     */
    public AlertCreator(Alerts alerts)
    {
        manager=alerts.manager();
    }
    /**
     * Returns the queued alert, or null when the setting is disabled or yields a type below 1.
     */
    public SRAlert offer(Item item,long timestamp,int code,String message,String details,String info)
    {
        AlertSetting setting= AlertSettings.get(item,code);
        if(setting.disabled) return null;
        byte type=setting.getType(timestamp);
        if(type<1) return null;
        SRAlert alert=create(item,type,code,message,details,info);
        manager.alerts.queue(alert);
        return alert;
    }
    /**
     * A type below 1 is logged and forced to 0 but still queued, unlike offer which drops it; only
     * a disabled setting stops it here.
     */
    public void queue(Item item,byte type,int code,String message,String details,String info)
    {
        if(type<1)
        {
            error("Type<1 - Code:"+code+" Message:"+message+" Details:"+details+" Info:"+info);
            type=0;
        }
        AlertSetting setting= AlertSettings.get(item,code);
        if(setting.disabled) return;
        SRAlert alert=create(item,type,code,message,details,info);
        manager.alerts.queue(alert);
    }
    /**
     * Branches compare the exact runtime class, so an instance of a subclass of these types
     * matches none of them and gets only the common fields set after the branches.
     */
    public SRAlert create(Item item,byte type,int code,String message,String details,String info)
    {
        AlertSetting setting= AlertSettings.get(item,code);
        SRAlert alert=new SRAlert(code,null);
        alert.type=type;
        alert.templateID=setting.templateID;
        alert.templateName=AlertSettings.templateName(setting.templateID);
        Host host=null;
        if(item.getClass().equals(Instance.class))
        {
            Instance instance=(Instance) item;
            host=instance.host();
            alert.SID=instance.SID;
            SAPSystem system=manager.systems.get(instance.SID);
            if(system!=null)
            {
                alert.scode=system.getCode();
                // gids serves as a set of group ids; the system's group is added with a null
                // value.
                alert.gids.put(system.gid,null);
                alert.maintenance=system.maintenance>0L;
            }
            alert.instanceNr=instance.nr;
            alert.instanceID=instance.id;
            alert.itemID=instance.id;
            alert.port=instance.port;
        }else
        if(item.getClass().equals(SRDatabase.class))
        {
            SRDatabase database=(SRDatabase) item;
            host=database.host();
            alert.SID=database.SID;
            SAPSystem system=manager.systems.get(database.SID);
            if(system!=null)
            {
                alert.scode=system.getCode();
                alert.gids.put(system.gid,null);
                alert.maintenance=system.maintenance>0L;
            }
            alert.itemID=database.id;
            alert.dbID=database.id;
            alert.port=database.port;
        }else
        if(item.getClass().equals(Host.class))
        {
            host=(Host) item;
            if(host!=null){
                alert.itemID=host.id;
                alert.gids.putAll(host.groups);
                // An alert with code 200 is not put in maintenance by the host's own maintenance
                // flag.
                alert.maintenance=host.maintenance>0L && alert.code!=200;
            }
        }else
        if(item.getClass().equals(AppHost.class))
        {
            // The application host gets a fixed identity and host stays null, so the shared host
            // block below leaves these values alone.
            alert.hostID=-99;
            alert.hostName="BeldeLia";
            alert.hostIP="127.0.0.1";
        }else
        if(item.getClass().equals(SAPSystem.class))
        {
            SAPSystem system=(SAPSystem) item;
            alert.SID=system.id;
            alert.scode=system.getCode();
            alert.gids.put(system.gid,null);
            alert.itemID=system.id;
            // An alert with code 201 is likewise not put in maintenance by the system's own flag.
            alert.maintenance=system.maintenance>0L && alert.code!=201;
        }

        // One reading of the clock, in milliseconds, so all four times are equal on a fresh alert.
        Long time=System.currentTimeMillis();
        alert.statusChangeTime=time;
        alert.eventTime=time;
        alert.createTime=time;
        alert.lastActivity =time;
        alert.message=message;
        alert.details=details;
        alert.info=info;
        alert.setting=setting;
        // Host maintenance marks the alert of an item on that host as in maintenance, whatever the
        // item branch decided. For the host itself its own branch has decided, code 200 included.
        if(host!=null)
        {
            alert.hostID=host.id;
            alert.hostIP=host.ip;
            alert.hostName=host.name;
            alert.gids.putAll(host.groups);
            if(host.maintenance>0L && item!=host) alert.maintenance=true;
        }
        return alert;
    }

    private boolean error(String message)
    {
        // Goes to the daily AlertCreator log; the return value is always false.
        SRFileLogger.logDaily("AlertCreator","ERROR - "+message);
        return false;
    }
}
