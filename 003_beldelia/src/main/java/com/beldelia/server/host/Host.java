/*
 * Keeps the server-side state of one monitored host and turns it into alerts, availability records
 * and checklist results. That state covers ping counters, the agent (probe) connection, CPU and
 * memory, disks, filesystems, ports, processes and linked SAP systems. The constructor registers
 * the disk check. init must run once before tick, info, cpuLoad or memoryPercentage, because it
 * creates the CPU holder, the information collector, the scheduled tasks and, for vCenter hosts,
 * the VCenter client. Disk and filesystem data arrive through readProbeDisks, whose asynchronous
 * callback refreshes the maps, prunes entries not seen in that run and evaluates disk alerts.
 * Keyed alerts use keys such as "h_"+id+"_"+code, so a later pass can deactivate the same alert.
 * dispose closes the probe, collector and vCenter client and removes the host's checklist targets.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.data.Periods;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.host.SRAlertCount;
import com.beldelia.common.host.SRDisk;
import com.beldelia.common.host.SRFileStore;
import com.beldelia.common.host.SROS;
import com.beldelia.common.host.SRPing;
import com.beldelia.common.host.SRProcess;
import com.beldelia.common.interfaces.AlertSource;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.SRStatus;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.network.Item;
import com.beldelia.server.network.SRPort;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.sap.SRError;
import com.beldelia.server.stats.StatsR3Trans;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.xapi.vmware.VCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Host extends Item implements AlertSource, MetricCollector {

 public volatile long ping=-1;
 /**
  * Count of failed ping attempts. healthy and reachable accept values up to 3, while checkAlert
  * starts its unreachable timer as soon as the count is above 0.
  */
 public volatile long pingTry=0;
 public volatile long lastActivity=0;
 
 /**
  * Time of the last agent message. probeExist reads 0 as "never had an agent" and treats anything
  * older than 30 days as gone; checkProbe raises a warning after 5 minutes of silence.
  */
 public volatile long lastProbeActivity=0;
 /**
  * Start of the current unreachable period, used by checkAlert to measure elapsed time. It is
  * reset to 0 once the host answers again.
  */
 private long pingAlertTime=0;
 public volatile String alias="";
 public volatile String vcenterUser="";
 public volatile String vcenterPassword="";
 private Manager manager;
 
 public SRError pingError=new SRError("","","");

 private HostInformationCollector collector;
 
 /**
  * Free-form key/value pairs. getProperty returns "" for missing keys, and info appends every pair
  * after its fixed fields.
  */
 public ConcurrentHashMap<String,String> properties=new ConcurrentHashMap();
 
 /**
  * Stays null until init; init uses it as its already-initialised guard, and the accessors that
  * read it assume init has run.
  */
 private CPUMemory cpu=null;
 /**
  * Filesystems keyed by the name the agent reports. Entries not refreshed by the latest agent read
  * are pruned by clearOldStores.
  */
 private ConcurrentHashMap<String,SRFileStore> stores=new ConcurrentHashMap();
 /**
  * Disks keyed by the agent's hash value and pruned the same way by clearOldDisks.
  */
 private ConcurrentHashMap<String,SRDisk> disks=new ConcurrentHashMap();
 
 private ConcurrentHashMap<Long,SRPing> pings=new ConcurrentHashMap();
 public volatile int activeAlerts=0;
 public volatile byte maxAlertType=0;
 public volatile int instanceAlerts=0;
 public volatile int databaseAlerts=0;
 
 public volatile int totalActiveAlerts=0;
 public volatile byte totalMaxAlertType=0;

 private StatsR3Trans statsR3;
 public volatile byte machine=0;
 
 private ConcurrentHashMap<Integer,SRPort> ports=new ConcurrentHashMap();

 private ConcurrentHashMap<String,Boolean> programs=new ConcurrentHashMap();
 private ConcurrentHashMap<String,Boolean> apps=new ConcurrentHashMap();
 
 private ConcurrentHashMap<Integer,SRProcess> processes=new ConcurrentHashMap();
 public volatile long runingProcessCount=0;
 
 private SRServices services;
 private ProbeAlerts probeAlerts;
 
 public volatile int displayOrder=0;
 
 public volatile long upTime=0;
 public volatile long bootTime=0;
 
 public volatile long maintenance=0;
 public volatile boolean sendMail=true; 
 public volatile boolean sendSMS=true; 
 public volatile boolean sendCall=true; 
 public volatile String smsHours="";
 public volatile String callHours="";
 
 /**
  * Written by probeExist and read by checkProbe for its 5-minute silence test. checkProbe
  * therefore relies on probeConnectionStatus having called probeExist first.
  */
 private long time=0;
 
 public SROS os=new SROS();
 
 private VCenter vCenter;
  
 public SRStatus statusReachable=new SRStatus();
 
 
 private volatile ProbeHandler probe;
 /**
  * Start of the current agent-disconnected period; 0 means no disconnection is being timed.
  */
 private long timeProbeConnectionError=0;;
 
 private volatile boolean hasSAP=false;
 
 
 public ConcurrentHashMap<Integer,Long> groups=new ConcurrentHashMap();
 
 public ScheduledTasks scheduledTasks;
 
 /**
  * Created in the constructor, so checks() can always report it.
  */
 private final CheckDefinition diskCheck;

 /**
  * Null before init and for SAPROUTER hosts; checks() then reports only the disk check.
  */
 private CheckDefinition reachabilityCheck;
 
 /**
  * Stays "UNK" until an environment is committed. Only "PRD" triggers the maintenance alert logic.
  */
 public volatile String environment="UNK";
 /**
  * Snapshot of the system ids, rebuilt as a new array on every change rather than mutated in
  * place. It holds the single value 0 when no system is assigned, so SIDs() never returns an empty
  * array.
  */
 private volatile int[] sids={0};
 private ConcurrentHashMap<Integer,Boolean> systems=new ConcurrentHashMap();
 
 public Host(Manager manager, int id, String ip)
  {
   super((byte)2);
   this.manager=manager;
   this.id=id;
   this.ip=ip;
   diskCheck=new CheckDefinition("host",this.id,"host.disks","Disks and filesystems","Host",()->Periods.DISK.time);
   manager.checklist.register(diskCheck);
   services=new SRServices(this);
   probeAlerts=new ProbeAlerts(this);
  }

 public void init()
  {
   // A second call returns here, so checks are registered and the collector is created only once.
   if(cpu!=null) return;
   if(machine!=HostType.SAPROUTER)
   {
    // The same check id is used for every host type; only the label differs for URL hosts.
    reachabilityCheck=new CheckDefinition("host",id,"host.reachability",machine==HostType.URL?"URL availability":"Host reachability","Availability",()->Periods.HOST_PING.time);
    manager.checklist.register(reachabilityCheck);
   }
   cpu=new CPUMemory(manager, name, id);
   collector=new HostInformationCollector(this);
   if(machine==HostType.VCENTER)
    {
     createVCenter();
    }
   scheduledTasks=new ScheduledTasks(this);
   
  }

 public HostInformationCollector collector() {return collector;}
 
 @Override
 public Collection<CheckDefinition> checks()
  {
   return reachabilityCheck==null?Collections.singletonList(diskCheck):Arrays.asList(diskCheck,reachabilityCheck);
  }
 
 public CheckRun beginReachabilityCheck()
  {
   return manager.checklist.checkStarted(reachabilityCheck);
  }
 
 public void disksUnavailable(String explanation)
  {
   agentCheckUnavailable(diskCheck,explanation);
  }
 
 /**
  * Marks a check "disabled" with fixed text when no agent is connected and the host is a URL,
  * DEVICE or VCENTER type. Otherwise the check is "blocked" with the caller's explanation. For
  * example, a DEVICE host whose probe is connected is reported as blocked.
  */
 public void agentCheckUnavailable(CheckDefinition check,String explanation)
  {
   boolean disabled=!probeConnected()&&(machine==HostType.URL||machine==HostType.DEVICE||machine==HostType.VCENTER);
   manager.checklist.unavailable(check,disabled?"disabled":"blocked",disabled?"Agent collection is not configured for this host type.":explanation);
  }

  /**
   * Services, agent alerts and scheduled tasks are advanced in that order. scheduledTasks exists
   * only after init, so tick must not run before it.
   */
  public void tick()
  {
    services.tick();
    probeAlerts.tick();
    scheduledTasks.tick();
  }
  
  public void addPort(SRPort port)
  {
   ports.put(port.number,port);
  }
  
  public SRPort getPort(int number)
  {
   return ports.get(number);
  }
  
  public void removePort(int number)
  {
   ports.remove(number);
  }
  
  public ConcurrentHashMap<Integer,SRPort> ports()
  {
   return ports; 
  }
  
  public void addSystem(int id)
  {
   systems.put(id, true);
   setSIDS();
  }
  
  public void removeSystem(int id)
  {
   systems.remove(id);
   setSIDS();
  }
  
  /**
   * Synchronized so concurrent addSystem and removeSystem calls rebuild the snapshot one after
   * another. The keys are read from the concurrent map as they stand at that moment.
   */
  private synchronized void setSIDS()
   {
    Object[] array=systems.keySet().toArray();
    if(array.length<1)
     {
      sids=new int[] {0};
      return;
     }
    int[] tmp=new int[array.length];
    for(int i=0;i<array.length;i++)
    {
     tmp[i]=(Integer)array[i];
    }
    sids=tmp;  
   }
  
  public int[] SIDs()
   {
    return sids; 
   }
  
  public boolean healthy()
  {
   return pingTry<=3;
  }
  
  public boolean reachable()
  {
   return pingTry<=3;
  }
  
  public boolean probeConnected()
  {
   if(probe==null) return false;
   return probe.connected();
  }
  
  /**
   * Returns 0 when no agent is known (including every vCenter host), 2 when an agent is known but
   * not connected, and 1 when it is connected.
   */
  public byte probeConnectionStatus()
  {
   if(!this.probeExist()) return 0;
   
   if(probe==null) return 2;
   if(!probe.connected()) return 2;
   return 1;
  }
  
  /**
   * Also stamps the time field that checkProbe reads. An agent counts as existing only if its last
   * activity is within 2592000000 ms (30 days).
   */
  public boolean probeExist()
   {
    if(this.vCenter!=null) return false;
    time=System.currentTimeMillis();
    if(lastProbeActivity>0)
     return lastProbeActivity>time-2592000000L;
    else
     return false; 
   }
  
  /**
   * Does nothing when alert setting 19 is disabled or no agent exists. A connected but silent
   * agent gets a warning; a connected agent clears the keyed disconnection alert; a disconnected
   * one escalates by the time elapsed since disconnection.
   */
  public void checkProbe(String alerthref)
  {
    AlertSetting setting=AlertSettings.get(this, 19);
    if(setting.disabled) return;
    
    byte status=this.probeConnectionStatus();
    if(status==0) return;
    
    if(status==1)
    {
     // Silence means more than 300000 ms (5 minutes) since the last activity. This warning is
     // queued through addAlert without an activation key.
     if(lastProbeActivity<time-300000) addAlert((byte)3, 35, this.name+" Probe is not responding", "Probe has not send any response for a long time",Utils.elapsed(time-lastProbeActivity),"");
    }
    
    String key="h_"+id+"_"+19; 
    
    // Any status other than 2 ends the disconnection episode: its alert is deactivated and the
    // timer is cleared.
    if(status!=2) 
    {
     manager.alerts.deactivate(key);
     timeProbeConnectionError=0;
     return;
    }
    
    // This local variable shadows the field of the same name, so the timing below uses a fresh
    // clock reading.
    long time=System.currentTimeMillis();

    // The first disconnected pass starts the timer at the current time. On that pass getType
    // therefore sees an elapsed time of 0 and usually returns no alert yet.
    if(timeProbeConnectionError<1) timeProbeConnectionError=time; 
    
    byte type=setting.getType(time-timeProbeConnectionError);

    if(type<1) return;

    SRAlert alert=manager.alerts.creator.create(this, type, 19, "Probe is disconnected", "["+name+" "+alias+"]","");
    alert.activate(key);
    // A non-empty reference text is copied into the info, exception message and stack trace fields
    // of the alert.
    if(!alerthref.isEmpty())
    {
     alert.info=alerthref;
     alert.exceptionMessage=alerthref;
     alert.stackTrace=alerthref;
    }
    alert.eventTime=time;
    alert.lastActivity=time;
    manager.alerts.queue(alert);
  }
  
  public String probeVersion()
  {
   if(probe==null) return "0";
   return probe.version;
  }
  
  public ProbeHandler getProbe()
  {
   return probe; 
  }
  
  public ProbeHandler getProbeIfConnected()
  {
   if(!probeConnected()) return null;
   return probe; 
  }
    
  public synchronized void setProbe(ProbeHandler probe)
   {
    this.probe=probe; 
   }
  
  public synchronized void reset()
   {
    services.reset();
   }
  
  /**
   * Clears the probe only if it is still the handler passed in. This way a stale handler closing
   * late cannot drop a newer connection.
   */
  public synchronized void removeProbe(ProbeHandler ph)
   {
    if(this.probe!=ph) return;
    this.probe=null;
   }
  
  /**
   * Each cleanup step has its own try, so a failure closing the probe does not stop the collector
   * or vCenter client from being disposed. Checklist target removal runs last, outside any try.
   */
  public synchronized void dispose()
   {
    try
     {
      if(probe!=null)
       {
        this.probe.close("Host is removed");
        probe=null;
       }
      
     }
    catch(Exception e)
    {Debugger.error(e);}
    
    try
     {
      collector.dispose();
     }
    catch(Exception e){}
    try
     {
      if(this.vCenter!=null) vCenter.dispose();
     }
    catch(Exception e){}
    manager.checklist.removeTarget("host",id);
   }
  
  /**
   * Records availability and raises or clears the keyed unreachable alert for setting 14. The
   * result is false on every path.
   */
  public boolean checkAlert()
   {
    byte type=0;
    AlertSetting setting=AlertSettings.get(this, 14);
    if(setting.disabled) return false;
    
    String key="h_"+id+"_"+14;
    
    // Any failed ping counts here, even though healthy still accepts up to 3.
    if(pingTry>0)
     {
      statusReachable.error("Host is not reachable ["+name+"].");
      if(pingAlertTime<1) pingAlertTime=System.currentTimeMillis();
      // Severity grows with the time spent unreachable. While getType still returns 0, only a
      // failed availability sample is recorded.
      type=setting.getType(System.currentTimeMillis()-pingAlertTime);
      if(type>0)
       {
        SRAlert alert=createAlert(type,14,"Ping error","Host is not reachable",pingError.message+" "+pingError.exception,pingError.exception);
        alert.stackTrace=pingError.trace;
        alert.availabilityType=2;
        alert.activate(key);
        manager.alerts.queue(alert);
       }
      else
       manager.availability.add(System.currentTimeMillis(), (byte)2, id, false, 0);
     }
    else 
     {
      // On success the status is set, an available sample is stored, the timer is reset and the
      // keyed alert is deactivated.
      statusReachable.success(this.name+" reachable");
      manager.availability.add(System.currentTimeMillis(), (byte)2, id, true, 0);
      pingAlertTime=0;
      manager.alerts.deactivate(key);
     }
    return false;
   }
  
  /**
   * Creates and immediately queues an alert without an activation key, and returns it for logging.
   */
  public SRAlert addAlert(byte alertType, int code, String name, String message, String exception, String exceptionMessage)
  {
   SRAlert alert=manager.alerts.creator.create(this, alertType, code, name, message, exception);
   alert.itemID=this.id;
   alert.exceptionMessage=exceptionMessage;
   manager.alerts.queue(alert);
   return alert; 
  }
  
  /**
   * Same as addAlert but does not queue, so the caller can set a key, stack trace or type before
   * queuing.
   */
  public SRAlert createAlert(byte alertType, int code, String name, String message, String exception, String exceptionMessage)
  {
   SRAlert alert=manager.alerts.creator.create(this, alertType, code, name, message, exception);
   alert.itemID=this.id;
   alert.exceptionMessage=exceptionMessage;
   return alert; 
  }
  
  public CPUMemory getCPU(){return cpu;}

  
  /**
   * Requires init to have run, since cpu is null before that.
   */
  public double cpuLoad()
   {
    return cpu.cpuLoad;
   }
  
  public double memoryPercentage()
   {
    return cpu.memoryPercentage;
   }
  
  public byte OSType(){return os.type;}
  
  public void setProperty(String name,String value)
  {
   properties.put(name, value);
  }
  
  public String getProperty(String name)
  {
   return properties.getOrDefault(name, ""); 
  }
  
  public void addProgram(String name)
  {
   programs.put(name,true);  
  }
  public ConcurrentHashMap<String,Boolean> programs()
  {
   return programs; 
  }

  public ConcurrentHashMap<String,Boolean> apps()
  {
   return apps; 
  }

  public SRServices services()
  {
    return services;
  }
  
  public SROS os()
 	{
 	 return os;
 	}
 	
  public String osName() { return os.name;}
  public String osTitle(){ return os.fullName;}

  /**
   * Builds a flat JSON summary. Used values are derived as total minus free, for example memory
   * total 16000 with 4000 free gives memory.used 12000.
   */
  public String info()
  {
   SRJson json=new SRJson();

   json.add("id", id);
   json.add("ip", ip);
   json.add("name", name);
   json.add("alias", alias);
   json.add("ping", ping);
   json.add("machine",machine);
   json.add("env",environment);
   json.add("lastActivity",lastActivity);
   json.add("reachable", reachable());
   json.add("probeConnected", this.probeConnected());
   json.add("probeversion",this.probeVersion());
   json.add("probeexist", lastProbeActivity>0);
   json.add("healhty", healthy());
   
   json.add("cpu", cpu.cpuLoad); 
   json.add("memory", cpu.memoryPercentage);
   json.add("memory.total", cpu.memoryTotal);
   json.add("memory.available", cpu.memoryFree);
   json.add("memory.used", cpu.memoryTotal-cpu.memoryFree);
   
   json.add("virtual.total", cpu.virtualTotal);
   json.add("virtual.free", cpu.virtualFree);
   json.add("virtual", cpu.virtualPercentage);
   json.add("virtual.used", cpu.virtualTotal-cpu.virtualFree);
   

   json.add("swap", cpu.swapPercentage);
   json.add("swap.total", cpu.swapTotal);
   json.add("swap.free", cpu.swapFree);
   json.add("swap.used", cpu.swapTotal-cpu.swapFree);
   json.add("cpusource", cpu.source);
   
   json.add("osType",this.os.type);
   json.add("os",this.osName());
   json.add("osTitle",this.os.all);
   
   
   json.add("cputemperature", cpu.temperature);
   json.add("uptime", this.upTime);
   json.add("boot", this.bootTime);
   
   // Custom properties are added last, after all the fixed fields.
   for(Map.Entry<String,String> entry:properties.entrySet())
    {
     json.add(entry.getKey(), entry.getValue());
    }
   
   
   return json.toString();
  }
  
  public ConcurrentHashMap<Integer,SRProcess> processes()
  {
   return processes; 
  }
  
  public ConcurrentHashMap<String,SRFileStore> stores()
  {
   return stores; 
  }
  
  public ConcurrentHashMap<String,SRDisk> disks()
  {
   return disks; 
  }
  
  /**
   * Returns a new list of the shared filestore objects sorted by String.compareTo on name. The
   * comparison is case-sensitive, so "Z" sorts before "a".
   */
  public ArrayList<SRFileStore> storesSorted()
  {
   ArrayList<SRFileStore> list=new ArrayList<>();
   
   for(Map.Entry<String,SRFileStore> fs:stores.entrySet())
    {
     list.add(fs.getValue());
    }
   list.sort(new Comparator<SRFileStore>()
    {
     @Override
     public int compare(SRFileStore o1, SRFileStore o2)
      {
       return o1.name.compareTo(o2.name);
      }
    }
    );
   
   return list;
  }
  
  /**
   * Returns false at once and marks the disk check blocked or disabled when no agent is connected.
   * Otherwise it queues an agent request and returns true; the results are handled later in the
   * callback.
   */
  public boolean readProbeDisks()
  {
   final Host host=this;
   
   ProbeHandler probe=host.getProbeIfConnected();
   if(probe==null)
    {
     disksUnavailable("The host agent is not connected.");
     return false;
    }
   
   ProbeRequest request=new ProbeRequest("stores|disks","host",new ProbeRequestListener(){
    @Override
    public boolean completed(ProbeRequest request)
     {
      int problems=0;
      // Debugger.error's return value becomes the callback result when the request failed or
      // carried no JSON.
      if(request.error||request.json==null) return Debugger.error("Host.readProbeDisks "+request.errorText+" :"+host.name);


      JsonNode disks=request.json.get("disks");
      if(disks==null||!disks.isArray())
       {
        return Debugger.error("No Disk information from host probe:"+host.name);
       }
      
      // One timestamp marks every record refreshed in this run. clearOldDisks and clearOldStores
      // then drop everything older than it.
      long time=System.currentTimeMillis();
      
      Iterator<JsonNode> diskIt=disks.elements();
      while(diskIt.hasNext())
       {
        JsonNode diskNode=diskIt.next();
        
        try
         {
          String name=diskNode.get("nm").asText();
          // CD-ROM devices are skipped, so they are never refreshed and any existing entry is
          // pruned.
          if(name.contains("CD-ROM"))
           continue;
          
          String hash=diskNode.get("hash").asText();
          
          SRDisk disk=host.disks().get(hash);
          if(disk==null)
           {
            disk=new SRDisk();
            disk.hash=hash;
            host.disks().put(hash,disk);
           }
          // updated is set before the remaining fields are read. A record that fails after this
          // point is still kept; one whose name or hash cannot be read is pruned.
          disk.updated=time;
          disk.name=name;
          disk.size=diskNode.get("sz").asLong();
          disk.model=diskNode.get("md").asText();
          disk.serial=diskNode.get("sr").asText();
          disk.queueLength=diskNode.get("ql").asLong();
          disk.readBytes=diskNode.get("rb").asLong();
          disk.reads=diskNode.get("rd").asLong();
          disk.writes=diskNode.get("wr").asLong();
          disk.writeBytes=diskNode.get("wb").asLong();
          request.measure("disk_queue", name, disk.queueLength);
          request.measure("disk_read_bytes", name, disk.readBytes);
          request.measure("disk_write_bytes", name, disk.writeBytes);
          request.measure("disk_reads", name, disk.reads);
          request.measure("disk_writes", name, disk.writes);
         }
        catch(Exception e)
         {
          problems++;
          e.printStackTrace();
         }

       }

     
      host.clearOldDisks(time);
      
      JsonNode stores=request.json.get("stores");
      // Without a stores array the callback returns here. Filestores are then neither pruned nor
      // alert-checked, and no success or partial result is reported.
      if(stores==null||!stores.isArray())
       {
        return false;
       }
      
      Iterator<JsonNode> it=stores.elements();
      while(it.hasNext())
       {
        JsonNode store=it.next();
        
        try
         {
          String name=store.get("name").asText();
          SRFileStore fs=host.stores().get(name);
          if(fs==null)
           {
            fs=new SRFileStore(name);
            host.stores().put(name, fs);
           }
     
          fs.updated=time;
          fs.label=store.get("label").asText();
          fs.description=store.get("description").asText();
          fs.UUID=store.get("UUID").asText();
          fs.mountPoint=store.get("mount.point").asText();
          fs.fileSystem=store.get("file.system").asText();
          fs.size=store.get("total").asLong();
          fs.free=store.get("free").asLong();
          // Usage is a percentage of size: 100 total with 25 free gives used 75 and usage 75.0.
          // When size is 0 or less, usage keeps its previous value.
          fs.used=fs.size-fs.free;
          if(fs.size>0) fs.usage=(double)fs.used/fs.size*100;
          fs.logicalVolume=store.get("logical.volume").asText();
          fs.volume=store.get("volume").asText();
          
          // A missing "w" flag is treated as writable.
          boolean write=store.get("w")==null?true:store.get("w").asBoolean();
          
          // CD-ROM stores are always treated as writable, so a read-only disc raises no write
          // alert.
          if(fs.contains("CD-ROM"))
           {
            write=true;
           }
          
          fs.fromProbe=true;
          fs.writable=write;
          
          request.measure("fs_total", name, fs.size);
          request.measure("fs_free", name, fs.free);
          if(fs.size>0) request.measure("fs_used_pct", name, fs.usage);
          request.measure("fs_writable", name, write?1d:0d);
          // The write-error alert is skipped while global maintenance is on.
          if(!write&&!Data.maintenance) host.diskIsNotWritable(time, fs);
          
         }
        catch(Exception e)
         {
          problems++;
          e.printStackTrace();
         }
       }
      
      host.clearOldStores(time);
      host.checkDiskAlerts();

      // Any record that threw marks the run partial; otherwise the run reports the disk and
      // filesystem counts.
      if(problems>0)
       request.checkPartial("Read disk and filesystem data, but "+problems+" records could not be processed.");
      else
       request.checkSuccess("Read "+disks.size()+" disks and "+stores.size()+" filesystems; evaluated disk usage.");
      
      return true;
     }
   });
   request.cancellable=true;
   probe.addCheckRequest(request,diskCheck);
   return true;
  }
  
  /**
   * Compares each filestore's usage percentage, truncated to a whole number, against setting 12.
   * For example 89.9 is tested as 89. A store over the threshold queues an unkeyed alert on every
   * call, and stores of size 0 or less are skipped.
   */
  public void checkDiskAlerts()
  {
   SRFileLogger.logDaily("CheckDiskAlerts","Host:"+name);
   AlertSetting setting=AlertSettings.get(this, 12);
   byte alertType;
   SRAlert alert;
   for(Map.Entry<String,SRFileStore> se:this.stores.entrySet())
    {
     SRFileStore store=se.getValue();
     if(store.size<=0) continue;
     alertType=setting.getType((long)store.usage);
     if(alertType<1)continue;
     alert=addAlert(alertType,12,"Disk is getting full",name+" "+store.name,"Used :"+String.format("%.2f",store.usage),"");
    
     SRFileLogger.logDaily("CheckDiskAlerts","ALERT Host:"+name+" Disk:"+store.name+" Message:"+alert.message+" Percentage:"+store.usage);
     
    }
  }
  
  /**
   * The first detection stamps fs.timeWriteError. Severity from setting 33 then grows with the
   * time elapsed since that first detection.
   */
  private void diskIsNotWritable(long time, SRFileStore fs)
   {
    if(fs.timeWriteError<1) fs.timeWriteError=time;
    byte type=AlertSettings.get(this, 33).getType(time-fs.timeWriteError);
    if(type<1) return;
    addAlert(type, 33, "Disk write error",fs.name+" "+fs.description, "","");
   }
  
  
  /**
   * Removing during iteration is allowed here because ConcurrentHashMap iterators do not throw on
   * concurrent change.
   */
  public void clearOldDisks(long tillTime)
   {
    for(Map.Entry<String,SRDisk> se:this.disks.entrySet())
     {
      if(se.getValue().updated<tillTime&&se.getKey()!=null)
       {
        this.disks.remove(se.getKey());
       }
     }
   }
    
  public void clearOldStores(long tillTime)
  {
   for(Map.Entry<String,SRFileStore> se:this.stores.entrySet())
    {
     if(se.getValue().updated<tillTime&&se.getKey()!=null)
      {
       this.stores.remove(se.getKey());
      }
    }
  }
  
  private void createVCenter()
  {
   if(vCenter!=null) return;
   vCenter=new VCenter(this);
   this.vCenter.start();
  }
 
  private void removeVCenter()
  {
   if(vCenter==null) return;
   vCenter.dispose();
   vCenter=null;
  }
  
  /**
   * Leaving VCENTER disposes the client, and entering VCENTER creates one (a no-op if it already
   * exists). The new type is then persisted through the queued database update.
   */
  public void setMachineType(byte machine)
  {
   if(this.machine==HostType.VCENTER&&machine!=HostType.VCENTER)
    removeVCenter();
   else if(machine==HostType.VCENTER)
    createVCenter();
   this.machine=machine;
   this.manager.database.queue(new SRQuery("update units set machine = ? where id=?", this.machine,this.id));
  }
  
  /**
   * Turning maintenance on stores the start time. For a PRD host it also raises the keyed
   * maintenance alert using getType(0). Turning it off clears that alert; either way the value is
   * persisted.
   */
  public void setMaintenance(boolean maintenance)
  {
   if(maintenance)
    {
     this.maintenance=System.currentTimeMillis();
     if("PRD".equals(environment))
      {
       AlertSetting setting=AlertSettings.get(this, 200);
       byte type=setting.getType(0);
       if(type>0)
       { 
        SRAlert ma=manager.alerts.creator.create(this, type, 200, setting.name,"","");
        ma.activate("hostmaintenance_"+id);
        manager.alerts.queue(ma);
       }
      }
    }
   else
    {
     this.maintenance=0;
     manager.alerts.deactivate("hostmaintenance_"+id);
    }
   this.manager.database.queue(new SRQuery("update units set maintenancemode=? where id=?", this.maintenance,this.id)); 
  }

  /**
   * The in-memory environment changes only after validation and a blocking update of a non-removed
   * row succeed. On an invalid code or a database error it returns false and leaves memory
   * unchanged.
   */
  public synchronized boolean setEnvironment(String newEnv) 
  {
   if(!EnvironmentCode.assignable(newEnv)) return false;
   if(manager.database.executeBlocked("update units set hostenvironment=? where id=? and removed=0", newEnv, id).error) return false;
   environmentCommitted(newEnv);
   return true;
  }

  /**
   * Applies an already-stored environment. Leaving PRD clears the maintenance alert; entering PRD
   * while in maintenance re-evaluates it by minutes elapsed. For example, maintenance started 90
   * minutes ago passes 90 to getType.
   */
  public synchronized void environmentCommitted(String newEnv)
   {
    if(!EnvironmentCode.assignable(newEnv)) throw new IllegalArgumentException("Select an environment.");
    environment=newEnv;
    if(!"PRD".equals(environment))
     manager.alerts.deactivate("hostmaintenance_"+id);
    if(maintenance>0&&"PRD".equals(environment))
     {
      // Maintenance start time is in milliseconds, so dividing by 60000 gives whole minutes.
      long minutes=(System.currentTimeMillis()-maintenance)/60000L;
      AlertSetting setting=AlertSettings.get(this, 200);
      byte type=setting.getType(minutes);
      if(type>0)
       {
        SRAlert ma=manager.alerts.creator.create(this,type,setting.code,setting.name,"","");
        ma.activate("hostmaintenance_"+id);
        manager.alerts.queue(ma);
       }
     }
   }

  public Manager getManager()
  {
   return manager;
  }
  
  
  @Override
  public String description()
  {
   // Falls back to name when alias is null or empty.
   if(this.alias==null||this.alias.isEmpty())
    return this.name;
   else 
    return this.alias;
  }
  
  
  /**
   * Elapsed time in whole seconds since lastActivity.
   */
  public long lastActivitySince()
  {
   return (System.currentTimeMillis()-this.lastActivity)/1000;     
  }
  
  public void setPing(SRPing ping)
  {
   pings.put(ping.id, ping);
  }
  
  public SRPing getPing(long id)
  {
   return pings.get(id);
  }
  
  public StatsR3Trans r3Trans()
  {
    return statsR3;
  }
  
  /**
   * Returns the first store whose mount point or name contains the text. ConcurrentHashMap
   * iteration order is not defined, so with several matches the one returned is not fixed.
   */
  public SRFileStore getFileStoreContains(String str)
   {
    for(Map.Entry<String,SRFileStore> se:this.stores.entrySet())
     {
      SRFileStore st=se.getValue();
      if(st.mountPoint.contains(str)||st.name.contains(str))
       return st;
     }
    return null;
   }
  
  public VCenter vCenter(){return vCenter;    }
  
  /**
   * Joins system codes with a trailing comma, for example "A1,B2,". It returns "" when the host
   * has no systems.
   */
  public String systems()
   {
    String en="";
    
    for(SAPSystem s:manager.systems.hostSystems(this))
     {
      en+=s.getCode()+",";
     }
    return en;     
   } 
 
  public boolean hasInstance()
   {
    return manager.instances.getCount(id)>0;
   }
  
  /**
   * Returns the first connected RFC controller among this host's instances, or null if none is
   * connected.
   */
  public SAPRFCController rfc()
   {
    ArrayList<Instance> instances=manager.instances.getList(0, id, false);
    for(Instance instance:instances)
     {
      SAPRFCController rfc=instance.rfcController();
      if(rfc.connected())return rfc;
     }
    return null;
   }

 public boolean hasSAP()
 {
  return hasSAP;
 }

 /**
  * The R3 statistics object is created on the first true value and kept after that, even if the
  * flag is later set false.
  */
 public void setSAP(boolean has)
 {
  this.hasSAP=has;
  if(hasSAP&&statsR3==null)
   {
    statsR3=new StatsR3Trans(manager, this);
   }
  
 }
 
 public void addGroup(int id,long time)
 {
  groups.put(id,time);
 }
 
 public String gids()
 {
  return Utils.join(",", groups.keySet());
 }
 
 public Set<Integer> gidlist()
 {
  return groups.keySet();
 }
 
 /**
  * Adds the host's own active alert count to those of its instances and databases. maxType becomes
  * the highest alert type among them.
  */
 public SRAlertCount sidAlerts(long tillTime)
  {
   SRAlertCount ac=new SRAlertCount();

   ArrayList<Instance> instances=manager.instances.getList(tillTime, this.id, false);
   ArrayList<SRDatabase>databases=manager.databases.getBySIDHost(tillTime, this.id, false);
   ac.total=this.activeAlerts;
   ac.maxType=this.maxAlertType;
   for(Instance instance:instances)
    {
     ac.total+=instance.activeAlerts;
     if(instance.maxAlertType>ac.maxType)ac.maxType=instance.maxAlertType;
    }
   for(SRDatabase db:databases)
    {
     ac.total+=db.activeAlerts;
     if(db.maxAlertType>ac.maxType)ac.maxType=db.maxAlertType;
    }
   return ac;
  }
}
