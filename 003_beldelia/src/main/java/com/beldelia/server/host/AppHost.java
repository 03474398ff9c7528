/*
 * Monitors the server process itself as a host item. Each tick call counts up, and on even counts
 * it samples system CPU, memory, swap and virtual memory through OSHI into a CPUMemory. On timers,
 * or when forced, it fetches the latest server and probe versions and scans the data folder for
 * oversized files, raising alerts through the manager's alert creator. JVM heap usage is read only
 * when heap() is called, failures go to a daily "SelfControl" log, and dispose stops the
 * EndPointController created here.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.interfaces.AlertSource;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.interfaces.Disposer;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.network.Item;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.VirtualMemory;

public class AppHost extends Item implements AlertSource, Disposable
{
	
	/**
	 * Tick counters from the previous sample; getCPU measures load as the change since these, so
	 * the first reading is taken against this initial array.
	 */
	long[] prevTicks=new long[CentralProcessor.TickType.values().length];
    public Manager manager;
    private CPUMemory cpu=null;
    private HeapMemory heap=new HeapMemory();
    SystemInfo systemInfo = new SystemInfo();
    HardwareAbstractionLayer hardware=systemInfo.getHardware();
    ComputerSystem computer = hardware.getComputerSystem();
    CentralProcessor processor = hardware.getProcessor();
    CentralProcessor.ProcessorIdentifier processorIdentifier = processor.getProcessorIdentifier();
    public EndPointController epc;
    long tick=0;
    private Time timerCheckVersion=new Time();
    private Time timerDatabase=new Time();
    public AppHost(Manager manager)
    {
    	super((byte) 6);
    	this.manager = manager;
    	// The CPUMemory constructor queries the stats database for stored history under host id 0,
    	// so manager.dbStats must be usable before an AppHost is built.
    	this.cpu=new CPUMemory(this.manager,"Own",0);
    	// The controller thread is only created here and not started.
    	epc=new EndPointController(this);

    }
    
    public void tick(boolean force)
    {
    	// The counter decides the CPU sampling rate: of calls 1 to 4, only calls 2 and 4 sample.
    	tick++;
    	if((tick%2)==0)
    		getCPU(); // every second tick
    	// force bypasses both timers, so a forced tick runs the version check and the database
    	// scan together.
    	if(force || this.timerCheckVersion.elapsed(Periods.CHECK_LATEST_VERSION))
    		this.checkLatestVersion();
    	if(force || this.timerDatabase.elapsed(Periods.HOURLY))
    		this.checkDatabases();
    }
    private void getCPU()
    {
	    	GlobalMemory memory=this.hardware.getMemory();
	    	VirtualMemory virtualMemory=memory.getVirtualMemory();
	    	this.processor=this.hardware.getProcessor();
	    	// The load must be read before prevTicks is overwritten on the next line, otherwise
	    	// the difference would be taken against the current ticks; the factor 100 turns the
	    	// fraction into a percent.
	    	this.cpu.cpuLoad=this.processor.getSystemCpuLoadBetweenTicks(this.prevTicks)*100;
	    	this.prevTicks=this.processor.getSystemCpuLoadTicks();
	    	this.cpu.memoryTotal=memory.getTotal();
	    	this.cpu.memoryFree=memory.getAvailable();
	    	this.cpu.swapTotal=virtualMemory.getSwapTotal();
	    	// Free swap and free virtual memory are derived as total minus in-use, so the totals
	    	// must be assigned first.
	    	this.cpu.swapFree=cpu.swapTotal-virtualMemory.getSwapUsed();
	    	this.cpu.virtualTotal=virtualMemory.getVirtualMax();
	    	this.cpu.virtualFree=cpu.virtualTotal-virtualMemory.getVirtualInUse();
	    	// calculate reads all the fields set above and pushes them into its averaging windows,
	    	// so it has to run last.
	    	this.cpu.calculate();
    }
    
    
    
    public CPUMemory cpu()
    {
    	return this.cpu;
    }
    /**
     * Reads the heap fresh on every call and feeds it into the heap's sliding average, so that
     * average spans a number of calls rather than a fixed time; on an exception the previous
     * values are returned unchanged.
     */
    public HeapMemory heap()
    {
    	try
    	{
	    	MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
	    	MemoryUsage m=memoryBean.getHeapMemoryUsage();
	    	heap.set(m.getUsed(), m.getCommitted(), m.getMax());
    	}
    	catch(Exception ee){}
    	return this.heap;
    }
    
    public void checkLatestVersion()
    {
    	String url=Data.updateURL+"/ops.php?op=versions";
    	JsonNode json=Jackson.create(Utils.textFromURL(url));
    	String serverVer=Jackson.read(json,"server");
    	String probeVer=Jackson.read(json,"probe");
    	
    	// A blank field leaves the previously known version in place, so one failed fetch does not
    	// erase a known version.
    	if(!serverVer.isBlank()) manager.latestServerVersion=serverVer;
    	if(!probeVer.isBlank()) manager.latestProbeVersion=probeVer;
    	this.checkAlert();
    }
    private void checkAlert()
    {
    	// A latest version that is still blank means none was ever fetched, which gives the
    	// "cannot check" alert; otherwise any difference from the running version, not only a
    	// newer one, raises the update alert.
    	if(manager.latestServerVersion.isBlank()) 
    		this.manager.alerts.creator.queue(this,(byte) 1,46,"BeldeLia update","Cannot check new version.","");
    	else if(!manager.latestServerVersion.equals(manager.version))
    		this.manager.alerts.creator.queue(this,(byte) 1,44,"BeldeLia update","There is a new server update available.","");
    	this.checkProbeVersions();
    }
    private void checkProbeVersions()
    {
    	// Without a known latest probe version nothing can be compared, so no probe alerts are
    	// queued.
    	if(manager.latestProbeVersion.isBlank()) return;
    	for(Host host:this.manager.hosts.list(false))
    	{
    		ProbeHandler p=host.getProbe();
    		// Hosts with no probe, or with a probe that has not reported a version, are skipped
    		// rather than reported as outdated.
    		if(p==null || p.version==null || p.version.isBlank()) continue;
    		if(!p.version.equals(this.manager.latestProbeVersion))
    		{
    			this.manager.alerts.creator.queue(host,(byte) 1,45,"Outdated probe","New probe update is available","Current version is " + p.version + " New version:" + this.manager.latestProbeVersion);
    		}
    	}
    }

	@Override
	public void dispose() 
	{
		Disposer.dispose(this.epc);
	}

	@Override
	public String description() 
	{
		return "BeldeLia";
	}
	
	private void checkDatabases()
	{
    	try
    	{
    		this._checkDatabases();
		} 
		catch (Exception e) 
		{
			error(Utils.exception(e));
		}		
	}
	private boolean _checkDatabases()
	{
		Path folder = Paths.get("data");
		// A missing data folder, or one that is not a directory, is logged and the scan ends
		// without touching any file.
		if(!Files.exists(folder)) return error("data folder does not exist.");
		if(!Files.isDirectory(folder)) return error("data path is not a directory.");
		// One alert setting is looked up once and applied to every file; Files.walk also descends
		// into subfolders, and try-with-resources closes the stream.
		AlertSetting sett = AlertSettings.get(this.manager.appHost(), 1110);
		try
		{
			try (Stream<Path> paths = Files.walk(folder)) 
			 { 
	           Iterator<Path> iterator = paths.iterator(); 
	           while(iterator.hasNext()) 
	           {
	                Path path = iterator.next();
	                // Directories and other non-regular entries are skipped, so only real files
	                // are sized.
	                if(!Files.isRegularFile(path)) continue;
	                this.checkDatabaseFile(path,sett);
	           } 
			}
			return true;
		}
		catch (Exception e)
		{
			return error(Utils.exception(e));
		}
	}
	
	private boolean checkDatabaseFile(Path path,AlertSetting sett)
	{
		try
		{
			long size=Files.size(path);
			// Integer division floors the size to whole megabytes, e.g. 5,000,000 bytes gives 4
			// MB, and files under 1 MB count as 0.
			long sizeMB=(size/(1024*1024));
			byte severity=sett.getType(sizeMB);
			String name=path.getFileName().toString();
			// The setting maps the size to a severity; any value below 1 means the file is under
			// every threshold and no alert is queued.
			if(severity<1) return false;
			String t="File:" + name + " is big", details=name + " size is " + sizeMB + " mb";
			this.manager.alerts.creator.queue(this.manager.appHost(),severity,sett.code,sett.name,t,details);
			return true;
		}
		catch (IOException e) 
		{
			// A file whose size cannot be read is logged by name, and the walk goes on to the next
			// file.
			this.error("Could not read size for file: " + path.getFileName());
			return false;
		}
	}
	

	
	/**
	 * Both logging methods append to the same daily "SelfControl" file and return true, so callers
	 * can write return error(...).
	 */
	public boolean log(String s)
	{
		String fileName="SelfControl";
		SRFileLogger.logDaily(fileName,s);
		return true;
	}
	
	public boolean error(String msg)
	{
		String fileName="SelfControl";
		SRFileLogger.logDaily(fileName,"ERROR - " + msg);
		return true;
	}

}
