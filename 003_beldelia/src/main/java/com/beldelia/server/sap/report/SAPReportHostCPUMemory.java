/*
 * Produces four daily bar charts for the report's host and month: CPU average, CPU peak, memory
 * average and memory peak. load runs _load synchronously and turns any exception into an error
 * message. _load reads the hourly statistics grouped by day and adds one bar per day to each
 * chart. It stores the charts in items only when at least one day came back, then calls src.check.
 */
package com.beldelia.server.sap.report;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.pdf.PDFChartBar;
import com.beldelia.common.utils.Utils;

import java.util.HashMap;

public class SAPReportHostCPUMemory implements SAPReportFrame{
	private SAPReportCreator src;
	private String key="Host CPU Memory";
	public HashMap<String,Object>items=new HashMap<String,Object>();
	private SAPReportTranslator T;
	
	public SAPReportHostCPUMemory(SAPReportCreator src) {
		this.src=src;
		this.T=src.translator();
	}
	
	@Override
	public void load() {
		src.progress(key, "Getting data...", 0.0);
		
		try{
			_load();
		}catch (Exception e) {
			
			// In this path no charts are stored and src.check is not called.
			src.error(key, Utils.exception(e));
			
		}
		
	}
	
	private boolean _load() {
		// Grouping by day turns the hourly rows into one result row per day. The two placeholders
		// take the instance's host id and the report's periodLong, in that order.
		String sql="select avg(cpu) as cpuaverage,avg(memory) as memoryaverage,max(cpu) as maxcpu,max(memory) as maxmemory, day  from srs_cpumem_hourly where hostid=? and month=? group by day";
		long hostID=src.rfc().instance().hostID();
		long period=src.report.periodLong;
		GenericTable table=src.manager().dbStats.getData(sql,hostID,period);

		// A query error returns before any chart is built and without calling src.check.
		if (table.error)
			return src.error(key, table.errorMessage);
		
		src.progress(key, "Parsing data", 10d);

		PDFChartBar cpuAverage=new PDFChartBar(10, 10, 800, 250);
		cpuAverage.title=T.t("Host Daily CPU Average");
		// Fixes each axis at 0 to 100, whatever values the data holds.
		cpuAverage.minMax.values(0f, 100f);
		
		
		PDFChartBar cpuMax=new PDFChartBar(10, 10, 800, 250);
		cpuMax.title=T.t("Host Daily CPU Peak");
		cpuMax.minMax.values(0f, 100f);
		
		PDFChartBar memoryAverage=new PDFChartBar(10, 10, 800, 250);
		memoryAverage.title=T.t("Host Daily Memory Average");
		memoryAverage.minMax.values(0f, 100f);
		
		PDFChartBar memoryMax=new PDFChartBar(10, 10, 800, 250);
		memoryMax.title=T.t("Host Daily Memory Peak");
		memoryMax.minMax.values(0f, 100f);
		
		int count=0;
		while(table.next()){
			String day=table.getString("day");
			
			cpuAverage.add(day, table.getLong("cpuaverage"));
			cpuMax.add(day, table.getLong("maxcpu"));
			memoryAverage.add(day, table.getLong("memoryaverage"));
			memoryMax.add(day, table.getLong("maxmemory"));
			
			count++;
		}
		
		// With no rows, none of the four chart keys exists, so getItem returns null for each of
		// them.
		if (count>0) {
			items.put("chartcpuaverage", cpuAverage);
			items.put("chartcpumax",cpuMax);
			items.put("chartmemoryaverage",memoryAverage);
			items.put("chartmemorymax",memoryMax);
		}
	
		src.progress(key, "Chart created", 50d, (byte)50);
		
		// Called only after the charts are stored, so a completion check can see them.
		src.check();//check if complete
		
		return true;
	}
	
	@Override
	public Object getItem(String id) {
		
		return items.get(id);
	}
	@Override
	public String key() {
		return this.key;
	}
	
}
