/*
 * Keeps rolling CPU, memory, swap and virtual-memory statistics for one host. Each calculate call
 * turns the raw fields set by the caller into percentages, adds them to sliding windows of 6, 30
 * and 360 samples kept in step with running totals, and appends a snapshot to a short history
 * capped at 100 entries. After five minutes since the last save it also appends a clamped
 * 30-sample average to a long history seeded from the database, queues an insert plus a pruning
 * delete on the stats database, and queues an hourly summary row. The JSON methods read these
 * deques newest first, and checkAlerts compares the averages against alert settings for a host.
 */
package com.beldelia.server.host;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.server.Manager;
import com.beldelia.server.logs.AlertSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;

public class CPUMemory 
{

    /**
     * Percent load written by the caller just before calculate; calculate only reads it.
     */
    public volatile double cpuLoad=0.0;

    public volatile double memoryPercentage = 0.0;
    public volatile long memoryFree=0;
    public volatile long memoryTotal=0;
    public volatile long virtualTotal=0;
    public volatile long virtualFree=0;
    public volatile double virtualPercentage;
    public volatile long swapTotal=0;
    public volatile long swapFree=0;
    public volatile double swapPercentage = 0.0;
    /**
     * Replaced by setCores only when the number of cores changes, otherwise overwritten in place.
     */
    public int[] cores=new int[1];

    /**
     * Each list holds the most recent samples of its value; the matching calcTotal or total field
     * is always the sum of the list, so an average needs no loop.
     */
    public LinkedList<Double> listCPU5Min = new LinkedList<>();
    public LinkedList<Double> listCPU1Min = new LinkedList<>();
    public LinkedList<Double> listMemory = new LinkedList<>();
    public LinkedList<Double> listVirtual = new LinkedList<>();
    public LinkedList<Double> listSwap = new LinkedList<>();

    public LinkedList<Double> listCPUHour = new LinkedList<>();
    public LinkedList<Double> listMemoryHour = new LinkedList<>();
    /**
     * history holds the five-minute records, loaded from the database at construction and capped
     * at cacheSize; shortHistory holds one snapshot per calculate call, capped at 100.
     */
    private ConcurrentLinkedDeque<CPUMemoryHistory> history = new ConcurrentLinkedDeque<>();
    private ConcurrentLinkedDeque<CPUMemoryHistory> shortHistory = new ConcurrentLinkedDeque<>();


    private volatile double cpuAverage5Min = 0.0;
    private volatile double cpuAverage1Min = 0.0;
    private volatile double memoryAverage = 0.0;
    private volatile double virtualAverage = 0.0;
    private volatile double swapAverage = 0.0;
    private volatile double cpuAverageHour = 0.0;
    public volatile double memoryAverageHour = 0.0;
    private volatile double calcTotalCPU5Min = 0.0;
    private volatile double calcTotalCPU1Min = 0.0;
    private volatile double totalCPUHour = 0.0;
    private volatile double calcTotalMemory = 0.0;
    private volatile double calcTotalVirtual = 0.0;
    private volatile double calcTotalSwap = 0.0;
    private volatile double totalMemoryHour = 0.0;

    public volatile int temperature=0;//not including in calculation yet

    private volatile long tick=0;
    private volatile long lastHistorySaveTime=0;
    private volatile long lastCalculateTime=0;
    /**
     * Number of five-minute records kept, about 1990 × 5 min ≈ 166 hours, or almost 7 days.
     */
    private int cacheSize=1990;
    public volatile int coreCount=1;
    private String hostName;
    private long hostID;
    private Manager manager;
    public volatile String source="";



    public CPUMemory(Manager manager, String hostName, long hostID)
    {
       	this.manager=manager;
    	this.hostID=hostID;
    	this.hostName=hostName;
    	// The constructor runs a database query, so a CPUMemory cannot be built before dbStats is
    	// ready.
    	this.readFromDB();
    }
    /**
     * Clears every window and its total and restarts the sample count, so the windows refill from
     * empty; both histories and the last computed averages stay until the next calculate.
     */
    public void reset(int cores)
    {
    	this.listCPU5Min.clear();
    	this.listCPU1Min.clear();
    	this.listMemory.clear();
    	this.listSwap.clear();
    	this.listVirtual.clear();
    	this.listCPUHour.clear();
    	this.listMemoryHour.clear();
	    this.calcTotalCPU5Min = 0.0;
	    this.calcTotalCPU1Min = 0.0;
	    this.totalCPUHour = 0.0;
	    this.calcTotalMemory = 0.0;
	    this.calcTotalSwap = 0.0;
	    this.calcTotalVirtual = 0.0;
	    this.totalMemoryHour = 0.0;
	    this.tick = 0;
    }

 
    

    public void calculate() 
    {
    	long timeStamp=System.currentTimeMillis();
        // Used percent is 100 minus the free share, e.g. 4 GB free of 16 GB gives 100 − 25 = 75;
        // if either value is zero the percentage is set to 0.
        if(this.memoryFree>0 && this.memoryTotal>0)
        this.memoryPercentage = 100 - Long.valueOf(memoryFree).doubleValue() / Long.valueOf(memoryTotal).doubleValue() * 100;
        else this.memoryPercentage=0;

        if(this.virtualFree>0 && this.virtualTotal>0)
            this.virtualPercentage = 100 - Long.valueOf(virtualFree).doubleValue() / Long.valueOf(virtualTotal).doubleValue() * 100;
        else this.virtualPercentage=0;

        if(this.swapFree>0 && this.swapTotal>0)
        this.swapPercentage = 100 - Long.valueOf(swapFree).doubleValue() / Long.valueOf(swapTotal).doubleValue() * 100;
        else this.swapPercentage=0;

        // Each sample is added to every list and total before the oldest is trimmed, so for one
        // call a window briefly holds one extra value.
        this.listCPU5Min.add(this.cpuLoad);
        this.listCPU1Min.add(this.cpuLoad);
        this.listMemory.add(this.memoryPercentage);
        this.listVirtual.add(this.virtualPercentage);
        this.listSwap.add(this.swapPercentage);
        this.listCPUHour.add(this.cpuLoad);
        this.listMemoryHour.add(this.memoryPercentage);
        this.calcTotalCPU5Min+=this.cpuLoad;
        this.calcTotalCPU1Min+=this.cpuLoad;
        this.calcTotalMemory+=this.memoryPercentage;
        this.calcTotalVirtual+=this.virtualPercentage;
        this.calcTotalSwap+=this.swapPercentage;

        this.totalCPUHour+=this.cpuLoad;
        this.totalMemoryHour+=this.memoryPercentage;
        // Once the count passes a window size, every later call removes one oldest value, so the
        // lists settle at exactly 6, 30 and 360 samples: at sample 7 the 1-minute list goes from 7
        // back to 6.
        this.tick++;
        if(this.tick >6)
            this.calcTotalCPU1Min-=this.listCPU1Min.remove();

        if(this.tick >30)
        {
            this.calcTotalCPU5Min-=this.listCPU5Min.remove();
            this.calcTotalMemory-=this.listMemory.remove();
            this.calcTotalSwap-=this.listSwap.remove();
            this.calcTotalVirtual-=this.listVirtual.remove();
        }
        if(this.tick >360)
        {
            this.totalCPUHour-=this.listCPUHour.remove();
            this.totalMemoryHour-=this.listMemoryHour.remove();

        }

        // Averages always divide by the full window size, so during warm-up they read low: three
        // samples of 60% give a 1-minute average of 180 / 6 = 30.
        this.cpuAverage5Min = this.calcTotalCPU5Min/30.0;
        this.cpuAverage1Min= this.calcTotalCPU1Min/6.0;
        this.virtualAverage = this.calcTotalVirtual/30.0;
        this.memoryAverage = this.calcTotalMemory /30.0;
        this.swapAverage = this.calcTotalSwap /30.0;
        this.cpuAverageHour=this.totalCPUHour/360.0;
        this.memoryAverageHour=this.totalMemoryHour/360.0;

        CPUMemoryHistory h=new CPUMemoryHistory();
        h.time=timeStamp;
        h.cpu=this.cpuLoad;
        h.memory=this.memoryPercentage;
        h.swap=this.swapPercentage;
        h.virtual=this.virtualPercentage;
        h.cpu5Min=this.cpuAverage5Min;
        h.cpu1Hour=this.cpuAverageHour;
        h.memory5Min=this.memoryAverage;
        h.memory1Hour=this.memoryAverageHour;
        this.shortHistory.add(h);
        this.lastCalculateTime=timeStamp;
        // Keeps only the newest 100 snapshots by dropping the oldest after each add.
        if(this.shortHistory.size()>100) this.shortHistory.remove();

        // lastHistorySaveTime starts at 0, so the first calculate always stores; after that, a
        // store happens once more than 300,000 ms have passed.
        if((timeStamp-this.lastHistorySaveTime) > (300 * 1000))
        {
            this.storeHistory();
        }
    }

    private void storeHistory()
    {
        CPUMemoryHistory h=new CPUMemoryHistory();
        h.time=System.currentTimeMillis();
        h.cpu=this.cpuAverage5Min;
        h.memory=this.memoryAverage;
        h.swap=this.swapAverage;
        h.virtual=this.virtualAverage;
        // Averages are clamped to 100 before storing, so values above 100 are never stored.
        if(h.cpu>100) h.cpu=100;
        if(h.memory>100) h.memory=100;
        if(h.swap>100) h.swap=100;
        if(h.virtual>100) h.virtual=100;
        this.history.add(h);
        long oldestItem=0;
        // When the cache overflows, the oldest record is dropped and the delete below removes
        // database rows older than it, keeping the table to the same span as memory.
        if(this.history.size()>this.cacheSize)
        {
            CPUMemoryHistory oldest = this.history.remove();
            oldestItem=oldest.time;
        }
        this.lastHistorySaveTime=h.time;
        // Percentages are truncated to int for the table, e.g. 57.9 is stored as 57.
        SRQuery query = new SRQuery("insert into srs_cpumem (tm,hostid,cpu,memory,swap,virtual) values (?,?,?,?,?,?)", h.time,this.hostID,(int)h.cpu,(int)h.memory,(int)h.swap,(int)h.virtual);
        this.manager.dbStats.queue(query);
        if(oldestItem>0)
        {
            query = new SRQuery("delete from srs_cpumem where hostid=? and tm<?",this.hostID,oldestItem);
            this.manager.dbStats.queue(query);
        }

        storeLongHistory();
    }
    /**
     * Called only from storeHistory after calculate has added a sample, so both hour lists hold at
     * least one value and the divisions cannot be by zero.
     */
    private void storeLongHistory()
    {
        //srs_cpumem_hourly (tm, hour,day,month, hostid, cpu, memory,hash)
        int cpuh=(int)this.totalCPUHour/this.listCPUHour.size();
        // The cast applies to the total before the division, e.g. 1234.7 becomes 1234, and 1234 /
        // 20 samples gives 61.
        int memh=(int)this.totalMemoryHour/this.listMemoryHour.size();
        // Nothing is stored when both hourly averages are below 1.
        if(cpuh<1 && memh<1) return;
        SAPTime t=new SAPTime();
        long lhour=t.hourLong();
        // The hash joins the host id and the hour, and ON CONFLICT(hash) DO NOTHING keeps only the
        // first row per host per hour, even though storeHistory runs several times an hour.
        String hash=this.hostID + "_" + lhour;
        SRQuery query = new SRQuery("insert into srs_cpumem_hourly (tm,hour,day,month,hostid,cpu,memory,hash) values(?,?,?,?,?,?,?,?) ON CONFLICT(hash) DO NOTHING;", System.currentTimeMillis(), lhour,t.dayLong(),t.monthLong(),this.hostID,cpuh,memh,hash);
        this.manager.dbStats.queue(query);
    }

    /**
     * Walks from newest to oldest and stops at the first entry no newer than lastTime, so a client
     * passing its last seen time gets only new snapshots; detailed adds the rolling averages, and
     * "last" lets the client send that time back on the next call.
     */
    public String getShortHistory(long lastTime,boolean detailed)
    {
        SRJson json=new SRJson();
        Iterator<CPUMemoryHistory> descIT=this.shortHistory.descendingIterator();
        SRJsonNode his=json.addArray("history");
        while(descIT.hasNext())
        {
            CPUMemoryHistory h=descIT.next();
            if(h.time<=lastTime) break;
            SRJsonNode node=new SRJsonNode();
            node.add("t",h.time);
            node.add("c",(int)h.cpu);
            node.add("m",(int)h.memory);
            if(detailed)
            {
                node.add("c5m",h.cpu5Min);
                node.add("c1h",h.cpu1Hour);
                node.add("m5m",h.memory5Min);
                node.add("m1h",h.memory1Hour);
            }
            his.addToArray(node);
        }
        json.add("hostid",this.hostID);
        json.add("last",this.lastCalculateTime);
        return json.toString();
    }

    public String getHistoryJSON(long lastTime)
    {
        SRJson json=new SRJson();
    	Iterator<CPUMemoryHistory> descIT=this.history.descendingIterator();
        SRJsonNode his=json.addArray("history");
        int counter=0;
    	while(descIT.hasNext())
    	{
    		CPUMemoryHistory h=descIT.next();
    		if(h.time<=lastTime) break;   
    		// Caps a reply at cacheSize − 90 = 1900 records, even when lastTime is 0.
    		if(++counter>(this.cacheSize-90)) break;
    		SRJsonNode node=new SRJsonNode();
    		node.add("t",h.time);
    		node.add("c",(int)h.cpu);
    		node.add("m",(int)h.memory);
    		node.add("s",(int)h.swap);
    		his.addToArray(node);
    	}
    	json.add("hostid",this.hostID);
    	json.add("last",this.lastHistorySaveTime);
    	return json.toString();
    }


    /**
     * The three CPU averages are rounded to whole percent, while the memory, virtual and swap
     * averages are returned unrounded.
     */
    public double average5Min()
    {
        return Math.round(this.cpuAverage5Min);
    }
    public double average1Min()
    {
        return Math.round(this.cpuAverage1Min);
    }
    public double average1Hour()
    {
        return Math.round(this.cpuAverageHour);
    }
    public double memoryAverage()
    {
        return this.memoryAverage;
    }
    public double virtualAverage()
    {
        return this.virtualAverage;
    }
    public double swapAverage()
    {
        return this.swapAverage;
    }

    /**
     * The value is truncated to a long before being mapped to a severity; a severity below 1 means
     * no alert.
     */
    private void checkAlert(Host host,int code,double cpu)
    {
    	AlertSetting set = AlertSettings.get(host,code);
    	byte severity=set.getType((long)cpu);
    	if(severity<1) return;
    	host.getManager().alerts.creator.queue(host,severity,code,set.name,"", " % Percentage:" + cpu);
    }
    /**
     * Each metric is checked against its own alert setting code for this host, so one call can
     * queue up to five alerts.
     */
    public void checkAlerts(Host host)
    {
        double cpu5=this.average5Min();
        double cpu1=this.average1Min();
        double memory=this.memoryAverage();
        double swap=this.swapAverage();
        double cpu1h=this.average1Hour();
    	this.checkAlert(host,10,cpu5);
        this.checkAlert(host,43,cpu1);
	    this.checkAlert(host,31,cpu1h);
	    this.checkAlert(host,11,memory);
	    this.checkAlert(host,30,swap);
    	
    }
    
    private boolean readFromDB()
    {
    	// Rows are read in time order, so the deque stays oldest-first like the one storeHistory
    	// appends to; on a query error the failure is logged and the history stays empty.
    	GenericTable data = this.manager.dbStats.getData("select tm,cpu,memory,swap,virtual from srs_cpumem where hostid=? order by tm",this.hostID);
    	if(data.error) return Debugger.error("Cannot read CPU history of :" + this.hostName);
    	while(data.next())
    	{
    		CPUMemoryHistory h=new CPUMemoryHistory();
    		h.time=data.getLong("tm");
    		h.cpu=data.getDouble("cpu");
    		h.memory=data.getDouble("memory");
    		h.swap=data.getDouble("swap");
    		h.virtual=data.getDouble("virtual");
    		this.history.add(h);
    	}
    	return true;
    }
    
    /**
     * Exceptions, such as a null list, are logged and leave the previous core values in place.
     */
    public void setCores(ArrayList<Integer> coreList)
    {
    	try
    	{
    		this.coreCount=coreList.size();
    		if(coreList.size()!=this.cores.length)
    	        cores=new int[coreList.size()];
    		for(int i=0;i<coreList.size();i++)
    		{
    			this.cores[i]=coreList.get(i);
    		}
    	}
    	catch(Exception e)
    	{
    		Debugger.error("CPUMemory.setCores-" + e.getMessage());
    	}
    }


}
