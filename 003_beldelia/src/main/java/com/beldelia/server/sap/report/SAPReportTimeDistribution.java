/*
 * Builds the time-distribution section of a system report. It asks the
 * SWNC_COLLECTOR_GET_AGGREGATES RFC for the report month and waits for the reply in a callback.
 * When the reply arrives, it sums the TASKTIMES rows per TIME value, sorts the totals and turns
 * them into a bar chart and a table. Both are stored in items for getItem, and progress and
 * completion are reported to the creator.
 */
package com.beldelia.server.sap.report;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.pdf.PDFChartBar;
import com.beldelia.common.pdf.PDFTable;
import com.beldelia.common.pdf.PDFTableRow;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SRSAPTaskTime;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SAPReportTimeDistribution implements SAPReportFrame {
	
	private SAPReportCreator		src;
	private String					key				= "timedistributions";
	public HashMap<String,Object>	items			= new HashMap<>();
	private SAPReportTranslator		T;
	
	public SAPReportTimeDistribution(SAPReportCreator src) {
		this.src= src;
		this.T	= src.translator();
	}
	
	public void load() {
		this.src.progress(key,"Getting data...",0.0);
		// Any exception thrown while parsing in the callback is passed to src.error, so the
		// creator always hears back from this frame.
		src.rfc().addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES, new RFCRequestListener() {public boolean completed(RFCRequest request) {
			try {
				return loaded(request);
			}catch (Exception ex) {
				return src.error(key,ex.getMessage());}}})
					.param("COMPONENT"		,		"TOTAL"									)
					.param("PERIODSTRT"		,		src.report.period() + "-01"						)
					.param("PERIODTYPE"		,		"M"										)
					.enableTables("TASKTIMES")
					);
	}
	
	private boolean loaded(RFCRequest request) {
		// An RFC-level failure ends the frame before the table is read.
		if (request.error) return src.error(this.key,request.errorText);
		JCoTable result= request.function.table("TASKTIMES");
		if (result==null) return src.error(this.key,"Cannot get table");
		this.src.progress(key,"Parsing data",10.0);
		HashMap<String,SRSAPTaskTime> times=new HashMap<>();
		// Rows that share the same TIME value are merged into one SRSAPTaskTime, so each slot
		// appears once in the chart and table, whatever the number of rows returned.
		for (int i=0;i<result.getNumRows();i++) {
			result.setRow(i);
			String time=result.getString("TIME");
			SRSAPTaskTime t=times.get(time);
			if (t==null) {
				t=new SRSAPTaskTime();
				times.put(time, t);
			}
			t.time=time;
			t.steps+=result.getLong("COUNT");
			t.responseTime	+=result.getLong("RESPTI");
			t.processingTime+=result.getLong("PROCTI");
			t.cpuTime		+=result.getLong("CPUTI");
			// Database time is the sum of the sequential-read, direct-read and change times of
			// each row.
			t.DBTime	+=result.getLong("READSEQTI")+result.getLong("READDIRTI")+result.getLong("CHNGTI");
		}
		List<SRSAPTaskTime> tlist = new ArrayList<>(times.values());
		// TIME values are compared as strings, so the order is lexicographic and not numeric.
		tlist.sort(new Comparator<SRSAPTaskTime>() {
			@Override	public int compare(SRSAPTaskTime a, SRSAPTaskTime b) {
				return a.time.compareTo(b.time);
			}});

		PDFChartBar 	chart=new PDFChartBar(10,10,700,500);
		chart.title=T.t("Total response time hourly distribution");
		PDFTable 		ptable=new PDFTable();
		ptable.heading(T.t("Total response time hourly distribution"))
				.addColumnn(T.t("Hour range")							,150,(byte)2)
				.addColumnn(T.t("Response Time")+" ("+T.t("s")+")"		,120,(byte)1)
				.addColumnn(T.t("CPU Time")		+" ("+T.t("s")+")"		,120,(byte)1)
				.addColumnn(T.t("Database Time")+" ("+T.t("s")+")"		,120,(byte)1)
				.addColumnn(T.t("Steps")								,120,(byte)1);
		for (SRSAPTaskTime t:tlist) {
			// Times are divided by 1000 to match the "(s)" unit in the column headings; steps are
			// shown as counted.
			chart.add(t.time,t.responseTime/1000);
			
			PDFTableRow row=new PDFTableRow();
			row.add((t.time));
			row.add((t.responseTime/1000));
			row.add((t.cpuTime		/1000));
			row.add((t.DBTime/1000));
			row.add((t.steps));
			ptable.addRow(row);
		}
		// These keys are the names under which getItem returns the chart and the table.
		items.put("chartresponsetime",chart);
		items.put("tableresponsetime",ptable);
		this.src.progress(key,"Chart created",50.0,(byte)50);
		// Progress is set before check, so the creator sees this frame at 50 when it checks.
		src.check();
		return true;
	}
	
	public Object 	getItem	(String k) {	
		return items.get(k);			}
	public String 	key		() {
		return key;						}
	
}
