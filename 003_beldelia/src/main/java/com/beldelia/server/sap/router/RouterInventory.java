/*
 * Records SAProuter discovery rows as host and instance inventory in SQLite, then registers them
 * with the running Manager. add checks the system, the user's rights and any host or instance a
 * row would reuse, calls save, and then builds in-memory hosts and instances for saved rows not
 * yet loaded. save validates the selection and replays an earlier import of the same job when it
 * still matches. Otherwise it runs one batch that inserts units, systemhosts, instances, saprfc
 * and a per-job tracking row for each selected row. existing and the batch both match hosts
 * through hostQuery and hostArgs, so lookups and inserts agree on what counts as the same host.
 */
package com.beldelia.server.sap.router;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.host.SROSType;
import com.beldelia.common.utils.Crypto;
import com.beldelia.server.Manager;
import com.beldelia.server.host.HostType;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RouterInventory{private final DatabaseSQLite db;
public RouterInventory(DatabaseSQLite db){this.db=db;}
public record Existing(int host,int instance,boolean ambiguous){}
public record Saved(String key,int host,int instance){}
/**
 * A host matches when it is a live type-0 system host of the given system and either its name
 * equals the row host, ignoring case and trailing dots ("ROUTER1." matches "router1"), or it is a
 * SAProuter machine on the same route whose name equals the fifth argument, ignoring case.
 */
private String hostQuery(){return "SELECT DISTINCT u.id FROM units u JOIN systemhosts s ON s.hostid=u.id "+"WHERE s.sid=? AND s.removed=0 AND s.type=0 AND u.removed=0 AND "+"(lower(rtrim(u.name,'.'))=lower(rtrim(?,'.')) OR (u.machine=? AND u.router=? AND lower(u.name)=lower(?)))";}
/**
 * Argument order follows the five placeholders of hostQuery: system id, row host, SAProuter
 * machine type, route, then the target when the row is connected and otherwise the host.
 */
private Object[] hostArgs(int sid,RouterDiscovery.Input in,RouterDiscovery.Row r){
    return new Object[]{sid,r.host(),HostType.SAPROUTER,in.route(),r.connected()?r.target():r.host()};}
/**
 * Returns a new array with b appended after a, so argument lists can follow placeholders that
 * repeat in several subqueries.
 */
private static Object[] concat(Object[] a,Object... b){var r=Arrays.copyOf(a,a.length+b.length);
    System.arraycopy(b,0,r,a.length,b.length);return r;}
/**
 * Returns the ids of the host and instance a row would reuse, with 0 meaning none; more than one
 * matching host or instance sets ambiguous.
 */
public Existing existing(int sid,RouterDiscovery.Input in,RouterDiscovery.Row r){
    // A failed query raises instead of reporting no host, so no insert is decided on unknown
    // state.
    var hosts=db.getData(hostQuery(),hostArgs(sid,in,r));if(hosts.error)throw new IllegalStateException("Inventory lookup failed");if(hosts.size()>1)return new Existing(0,0,true);
    if(!hosts.next())return new Existing(0,0,false);int hid=hosts.getInt("id");
    var no=db.getData("SELECT id,sid FROM instances WHERE hostid=? AND inr=? AND removed=0",hid,r.number());
    if(no.error)throw new IllegalStateException("Inventory lookup failed");if(no.size()>1)return new Existing(hid,0,true);
    // Instances are looked up by host and number across all systems, so one found under another
    // system is reported as ambiguous while keeping its ids.
    if(!no.next())return new Existing(hid,0,false);return new Existing(hid,no.getInt("id"),no.getInt("sid")!=sid);}
public List<Saved> save(String job,int sid,String scode,RouterDiscovery.Input in,List<RouterDiscovery.Row> selected){
    // A selection must hold 1 to 32 rows.
    if(selected.isEmpty()||selected.size()>32)throw new IllegalArgumentException("Invalid inventory selection");
    // Every row needs to be selectable, have a valid host, a two-digit number such as "00" and no
    // ambiguous match; any failure rejects the whole selection.
    for(var r:selected)if(!r.selectable()||!RouterDiscovery.hostValid(r.host())||!r.number().matches("[0-9]{2}")||
        existing(sid,in,r).ambiguous())throw new IllegalArgumentException("An existing host or instance is ambiguous. Resolve duplicate inventory before adding.");
    // NOT NULL on the ids makes a tracking insert fail when a subquery finds no single host or
    // instance, which fails the batch.
    if(db.executeBlocked("CREATE TABLE IF NOT EXISTS saprouter_import_rows (job TEXT NOT NULL,row_key TEXT NOT NULL,sid INTEGER NOT NULL,host_id INTEGER NOT NULL CHECK(host_id>0),instance_id INTEGER NOT NULL CHECK(instance_id>0),created_ms INTEGER NOT NULL,PRIMARY KEY(job,row_key))").error)throw new IllegalStateException("Could not prepare inventory import");
    // LEFT JOINs keep tracking rows whose host or instance no longer exists, so the loop below can
    // detect them.
    var prior=db.getData("SELECT r.row_key,r.host_id,r.instance_id,u.id AS current_host,i.id AS current_instance,u.removed AS host_removed,i.removed AS instance_removed FROM saprouter_import_rows r LEFT JOIN units u ON u.id=r.host_id LEFT JOIN instances i ON i.id=r.instance_id WHERE r.job=? AND r.sid=?",job,sid);
    if(prior.error)throw new IllegalStateException("Could not reconcile earlier import");
    // A repeated job returns its earlier rows only if they still match the selection and inventory
    if(prior.size()>0){var expected=new HashSet<String>();for(var r:selected)expected.add(r.key());var copy=new ArrayList<Saved>();
        // Removing each earlier key from expected also rejects keys that are no longer selected or
        // repeat.
        while(prior.next())if(!expected.remove(prior.getString("row_key"))||prior.getInt("current_host")==0||
            prior.getInt("current_instance")==0||prior.getLong("host_removed")!=0||prior.getLong("instance_removed")!=0)
            throw new IllegalArgumentException("The earlier import or its inventory changed. Run a new check.");
            else copy.add(new Saved(prior.getString("row_key"),prior.getInt("host_id"),prior.getInt("instance_id")));
        // Selected keys left without an earlier row mean the selection differs from the original
        // job, so nothing is partly reimported.
        if(expected.isEmpty())return copy;throw new IllegalArgumentException("Retry the original selection.");}
    // The password is encrypted once for all rows, and now stamps every created field.
    var now=System.currentTimeMillis();var rfcPassword=Crypto.encrypt(now+839725L,in.password());var batch=new SRQueryBatch("SAProuter selected inventory");
    // The host and instance subqueries yield an id only when exactly one row matches
    for(var row:selected){var hargs=hostArgs(sid,in,row);var host="(SELECT CASE WHEN count(*)=1 THEN min(id) END FROM ("+hostQuery()+"))";
        // inst also requires this system's sid, unlike the existence check in the instance insert.
        var inst="(SELECT CASE WHEN count(*)=1 THEN min(id) END FROM instances WHERE hostid="+host+" AND inr=? AND sid=? AND removed=0)";
        // When the discovered OS text is blank, the title comes from SROSType for the chosen code.
        var os=osType(row.os(),in.osType());var osTitle=row.os().isBlank()?SROSType.get((byte)os):row.os();
        // The unit is inserted only when no matching host exists; otherwise nothing is inserted
        // and changes() is 0 for the next statement.
        batch.addMixed(new SRQuery("INSERT INTO units(name,alias,machine,ostype,ostitle,hostenvironment,ip,router,created,lastactivity) "+
            "SELECT ?,?,?,?,?,?,?,?,?,0 WHERE NOT EXISTS ("+hostQuery()+")",concat(new Object[]{row.host(),in.alias(),
            HostType.SAPROUTER,os,osTitle,in.environment(),row.target(),in.route(),now},hargs)));
        // Links the host to the system only when the statement just before inserted a unit, so it
        // must stay directly after the unit insert.
        batch.addMixed(new SRQuery("INSERT INTO systemhosts(scode,sid,hostid,name,created,type,typeName) "+
            "SELECT ?,?,id,name,?,0,'host' FROM units WHERE id=last_insert_rowid() AND changes()=1",scode,sid,now));
        // The port is "5" + number + "13", so "02" gives 50213; arguments run name, type, hargs,
        // number, sid, scode, port, now, environment, then hargs and number for NOT EXISTS.
        batch.addMixed(new SRQuery("INSERT INTO instances(name,type,typeName,hostid,inr,sid,scode,port,created,lastactivity,environment) "+
            "SELECT ?,?,'saprouterinstance',"+host+",?,?,?,?,?,0,? WHERE NOT EXISTS (SELECT 1 FROM instances WHERE hostid="+host+" AND inr=? AND removed=0)",
            concat(concat(concat(new Object[]{row.name(),Instance.TYPE_SAPROUTER},hargs),row.number(),sid,scode,Integer.parseInt("5"+row.number()+"13"),now,in.environment()),concat(hargs,row.number()))));
        // Adds RFC settings only for an instance inserted by the statement just before; the
        // destination ends in its id and disabled is 1 when the row is not connected.
        batch.addMixed(new SRQuery("INSERT INTO saprfc(instanceid,user,pass,destination,client,host,router,changed,disabled) "+
            "SELECT id,?,?,'BELDELIA_RFC_'||id,?,?,?,?,? FROM instances WHERE id=last_insert_rowid() AND changes()=1",
            in.user(),rfcPassword,in.client(),row.target(),in.route(),now,row.connected()?0:1));
        // Records the resolved ids; ON CONFLICT keeps the first row stored for a job and key.
        batch.addMixed(new SRQuery("INSERT INTO saprouter_import_rows(job,row_key,sid,host_id,instance_id,created_ms) "+
            "SELECT ?,?,?,"+host+","+inst+",? ON CONFLICT(job,row_key) DO NOTHING",
            concat(concat(concat(new Object[]{job,row.key(),sid},hargs),concat(hargs,row.number(),sid)),now)));}
    if(db.executeBlocked(batch).error)throw new IllegalStateException("Inventory transaction did not complete");
    // Results come from the tracking table, so they carry the ids actually resolved, and their
    // count must equal the selection size.
    var out=db.getData("SELECT row_key,host_id,instance_id FROM saprouter_import_rows WHERE job=? AND sid=?",job,sid);
    if(out.error||out.size()!=selected.size())throw new IllegalStateException("Inventory import result is incomplete");var result=new ArrayList<Saved>();
    while(out.next())result.add(new Saved(out.getString("row_key"),out.getInt("host_id"),out.getInt("instance_id")));
    return result;}
/**
 * Checks run in order, so text naming both Windows and Linux gives 1; any other text yields the
 * fallback.
 */
static int osType(String os,int fallback){var s=os.toLowerCase(Locale.ROOT);
    if(s.contains("windows")||s.equals("windows nt"))return 1;if(s.contains("linux"))return 2;if(s.contains("aix")||s.contains("hp-ux")||s.contains("sunos")||s.contains("unix"))return 3;return fallback;}

public static Map<String,Object> add(Manager manager,User user,int sid,String job,RouterDiscovery.Input in,List<RouterDiscovery.Row> rows,RouterDiscovery.Progress progress){
    // Requires a known system, the ADD right and access to the system's group.
    var system=manager.systems.get(sid);if(system==null||!user.opAllowed(UserRights.ADD)||!user.groupAllowed(system.gid))throw new IllegalArgumentException("Inventory access denied");
    // Before anything is written, the user must have group access to every host and instance a row
    // would reuse.
    var inventory=new RouterInventory(manager.database);for(var row:rows){var existing=inventory.existing(sid,in,row);if(existing.ambiguous())throw new IllegalArgumentException("Ambiguous inventory");
        if(existing.host()>0){var h=manager.hosts.get(existing.host());if(h==null||!user.groupAllowed(h.gidlist()))throw new IllegalArgumentException("Host access denied");}
        if(existing.instance()>0){var i=manager.instances.get(existing.instance());if(i==null||!user.groupAllowed(i.gid()))throw new IllegalArgumentException("Instance access denied");}}
    progress.update("Saving selected hosts and instances in one database transaction",0,rows.size());var saved=inventory.save(job,sid,system.getCode(),in,rows);var warnings=new ArrayList<String>();var index=0;
    // Finds the selected row by key to get its host, number and name.
    for(var item:saved){var row=rows.stream().filter(r->r.key().equals(item.key())).findFirst().orElseThrow();progress.update("Starting existing collectors for "+row.host()+" / "+row.number(),index++,rows.size());
        // A host not yet loaded is built from its stored unit and added to manager.hosts.
        try{var host=manager.hosts.get(item.host());if(host==null){var details=manager.database.getData("SELECT name,ip,alias,machine,hostenvironment,ostitle FROM units WHERE id=? AND removed=0",item.host());if(details.error||!details.next())throw new IllegalStateException("Host is unavailable");
                host=new com.beldelia.server.host.Host(manager,item.host(),details.getString("ip"));host.name=details.getString("name");host.alias=details.getString("alias");host.machine=details.getByte("machine");host.environment=com.beldelia.server.environment.EnvironmentCode.normalize(details.getString("hostenvironment"));host.os().name=details.getString("ostitle");manager.hosts.add(host);}
            // Every saved host is added to the system; an instance not yet loaded is built with
            // the same port formula and the id from the import.
            system.addHost(host);if(manager.instances.get(item.instance())==null){var instance=new Instance(manager,host,Integer.parseInt("5"+row.number()+"13"),row.number());instance.id=item.instance();instance.SID=sid;instance.type=Instance.TYPE_SAPROUTER;instance.name=row.name();instance.abap=true;
                // A failure here leaves the saved inventory in place and becomes a per-row warning
                // while the loop continues.
                var inventoryEnvironment=manager.database.getData("SELECT environment FROM instances WHERE id=?",item.instance());if(inventoryEnvironment.error||!inventoryEnvironment.next())throw new IllegalStateException("Instance is unavailable");instance.environment=com.beldelia.server.environment.EnvironmentCode.normalize(inventoryEnvironment.getString("environment"));manager.instances.add(instance);}}catch(Exception | LinkageError e){warnings.add(row.host()+" / "+row.number()+": inventory saved, but collector activation failed. A normal BeldeLia restart will reload the saved inventory.");}}
    // hosts counts distinct host ids because several rows may share one host; instances is the
    // number of saved rows.
    return Map.of("hosts",saved.stream().map(Saved::host).distinct().count(),"instances",saved.size(),"rows",saved,"warnings",warnings);}}
