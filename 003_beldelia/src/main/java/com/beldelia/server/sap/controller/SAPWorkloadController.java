/*
 * Collects SAP workload statistics for one instance through two RFC functions. _check reads the
 * collector directory, keeps TOTAL entries for every monthly period and, when reporting is
 * requested, for daily periods from yesterday on, then calls readTransactions for each one.
 * readTransactions adds up steps, response, processing and CPU time into total and per-category
 * measures, and for monthly periods also merges rows per user and transaction code and queues them
 * as one insert batch. A failure reading one period is recorded as a partial result and logged,
 * and the remaining periods are still read.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SAPWorkloadUserTransaction;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.reporting.ReportFacts;
import com.beldelia.server.sap.SAPRFCController;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SAPWorkloadController extends RFCCaller {
	/**
	 * Key for the insert batch, built from the system code and instance number, so each instance
	 * has its own key.
	 */
	final String batchKey;
	public SAPWorkloadController(SAPRFCController con) {
		super("Workload",con);
		defineCheck("sap.workload", "Workload", ()-> Periods.SAP_WORKLOAD_DATA_COLLECTOR.time);
		batchKey="WorkloadST03_"+system.getCode()+"_"+instance.nr;
	}

	@Override
	public boolean execute() {
		return collectCheck("sap.workload", "Workload directory and transaction statistics collected.", this::_check);
	}

	private boolean _check() throws Exception {
		// Returns false before any RFC call, while a failed directory read throws instead.
		if (connector.connected().error) return false;

		SAPRFCFunction func=connector.function(SAPRFCFunctions.SWNC_COLLECTOR_GET_DIRECTORY);
		func.read().enableTables("DIRECTORY_SHORT").execute();
		if (func.error) throw new Exception("Cannot read swnc collector directory:"+func.errorText);
		JCoTable directory=func.table("DIRECTORY_SHORT");
		if (directory==null) throw new Exception("Cannot read table");

		ArrayList<SAPWorkloadDirectory> directories=new ArrayList<>();
		for (int i = 0; i < directory.getNumRows(); i++) {
			directory.setRow(i);
			String periodType = directory.getString("PERIODTYPE");
			String component = directory.getString("COMPONENT");
			boolean isDaily = periodType.equalsIgnoreCase("D");
			// Only "M" and "D" period types are used; any other type, and any component other than
			// TOTAL, is skipped.
			if (periodType.equalsIgnoreCase("M") || (isDaily && reportingRequested("sap.workload"))) {
				// daily periods only from yesterday on
				if (isDaily && ReportFacts.day(directory.getString("PERIODSTRT")).substring(2).compareTo(LocalDate.now().minusDays(1).toString()) < 0)
					continue;
				if (component.equalsIgnoreCase("TOTAL")) {
					SAPWorkloadDirectory wd = new SAPWorkloadDirectory();
					wd.periodType = periodType.toUpperCase(Locale.ROOT);
					wd.component = component;
					wd.periodStart = directory.getString("PERIODSTRT");
					// Removing the dashes turns a year-month-day string into its eight digits as a
					// number, stored as periodstart.
					wd.periodStartInt = Utils.toInt(wd.periodStart.replaceAll("-", ""));
					wd.start = Utils.toLong(directory.getString("FIRSTRECDY").replaceAll("-", ""));
					wd.end = Utils.toLong(directory.getString("LASTRECDY").replaceAll("-", ""));
					directories.add(wd);
				}
			}
		}
		for (SAPWorkloadDirectory dir:directories) {
			SRFileLogger.logDaily("SAPWorkload", "Dir:"+dir.component+" "+dir.periodStart);
			// Each directory is read on its own, so an error on one period does not stop the loop,
			// and _check still returns true.
			CallResult res = readTransactions(dir);
			if (res.error) {
				checkPartial(res.message);
				Debugger.error("SAPWorkloadController.readTransactions Error:"+res.message+" "+instance.hostName());
			}
		}
		return true;
	}
	private CallResult readTransactions(SAPWorkloadDirectory dir) {
		SAPRFCFunction func=connector.function(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES);
		func.read().param("COMPONENT",dir.component)
				.param("PERIODSTRT",dir.periodStart)
				.param("PERIODTYPE",dir.periodType)
				.param("FACTOR",1000)
				.enableTables("USERTCODE").execute();
		if (func.error) return CallResult.error("SAPWorkloadController.readTransactions:"+dir.component+" "+dir.periodStart+" "+func.errorText);
		JCoTable table=func.table("USERTCODE");
		if (table==null) return CallResult.error("Cannot read table");
		long now=System.currentTimeMillis();


		// Rows are merged under the key user plus transaction code; type and report are taken from
		// the first row seen for that key.
		HashMap<String, SAPWorkloadUserTransaction> uts=new HashMap<>();
		double statSum=0;
		double statResp=0;
		double statProc=0;
		double statCpu=0;
		final Map<String, Double> reportingCategories = new TreeMap<>();
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			// The totals add every row, whatever its user or category.
			statSum+=table.getDouble("COUNT");
			statResp+=table.getDouble("RESPTI");
			statProc+=table.getDouble("PROCTI");
			statCpu+=table.getDouble("CPUTI");
			String entryId = table.getString("ENTRY_ID");
			SAPWorkloadUserTransaction ut=new SAPWorkloadUserTransaction();
			ut.parse(entryId);
			final String category;
			// A row counts as a transaction entry when it has a transaction code, otherwise as
			// report-only when it has a report, otherwise as unspecified.
			if (!ut.tcode.isBlank()) {
				category = "transaction entries";
			} else if (!ut.report.isBlank()) {
				category = "report-only entries";
			} else {
				category = "unspecified entries";
			}
			reportingCategories.merge(category, table.getDouble("COUNT"), Double::sum);
			String user= table.getString("ACCOUNT");
			String key=user+ut.tcode;
			SAPWorkloadUserTransaction exist=uts.get(key);
			if (exist==null) {
				exist=new SAPWorkloadUserTransaction();
				exist.tcode=ut.tcode;
				exist.user=user;
				exist.type=ut.type;
				exist.report=ut.report;
				uts.put(key,exist);
			} 
			// The per-user sums are read with getLong, while the totals above use getDouble.
			exist.steps+=table.getLong("COUNT");
			exist.responseTime +=table.getLong("RESPTI");
			exist.processTime +=table.getLong("PROCTI");
			exist.cpuTime +=table.getLong("CPUTI");

		}

		// Monthly periods get a month facet and all others a day facet; the text after its first
		// two characters is parsed as a year-month below.
		String dateFacet=(dir.periodType.equals("M")?ReportFacts.month(dir.periodStart): ReportFacts.day(dir.periodStart));
		// monthly periods older than twelve months are not measured
		boolean consume=true;
		// Daily periods are always measured; a monthly period is skipped when it is before the
		// month twelve months back, so 13 months ago is dropped but 12 months ago is kept.
		if (!dir.periodType.equals("D")) {
			YearMonth mt=YearMonth.parse(dateFacet.substring(2));
			if (mt.compareTo(YearMonth.now().minusMonths(12))<0) consume=false;
		}

		if (consume) {
			measure("workload_steps","TOTAL",statSum,dateFacet, "");
			measure("workload_response","TOTAL",statResp,dateFacet, "");
			measure("workload_processing","TOTAL",statProc,dateFacet, "");
			measure("workload_cpu","TOTAL",statCpu,dateFacet, "");
			// All three categories are measured each time, with 0 for a category that had no rows.
			for (String categoryName : List.of("transaction entries", "report-only entries", "unspecified entries")) {
				measure("workload_category_steps", categoryName, reportingCategories.getOrDefault(categoryName, 0d), dateFacet, "");
			}
		}

		// Daily periods only feed the measures; user and transaction rows are stored for monthly
		// periods only.
		if (dir.periodType.equals("D")) return CallResult.success();
		
		ArrayList<SAPWorkloadUserTransaction> be=new ArrayList<>(uts.values());
		SRQueryBatch batch=new SRQueryBatch(batchKey);
		batch.sql=	"insert into srsap_workload_user_tcodes  "+
						"(hash,sid,hid,inid,start,end,periodstart,periodtype,"+
						"user,tcode,"+
						"report,transactiontype,steps,resptime,proctime,cputime,scode,component,"+
						"saved) "+
						" values ("+
							"?   ,?  ,?  ,?   ,?    ,?  ,?          ,?         ,"+
							"?   ,?    ,"+
							"?    ,?               ,?    ,?       ,?       ,?      ,?    ,?        ,"+
							"?) ON CONFLICT(hash) DO NOTHING;";
		for (SAPWorkloadUserTransaction ut:be) {
			// The hash includes the step count, so re-reading an unchanged month hits ON CONFLICT
			// and inserts nothing, while a month whose steps changed inserts new rows.
			String hash=Utils.hash(dir.component+dir.periodStart+ut.user+ut.tcode+ut.steps);
			batch.add(new SRQuery("",
				hash,system.id, instance.hostID(), instance.id,dir.start,dir.end,
				dir.periodStartInt,
				dir.periodType,
				ut.user,
				ut.tcode,
				ut.report,
				ut.type,
				ut.steps,
				ut.responseTime,
				ut.processTime,
				ut.cpuTime,
				system.getCode(),
				dir.component,
				now));
		}
		// The whole period goes to the database as one batch, with the same saved time on every
		// row.
		manager.dbSAPWorkload.queue(batch);
		
		return CallResult.success();
	}
	public boolean disabled() {
		return false;
	}
	
	
	/**
	 * One selected directory entry; start and end are the first and last record days with the
	 * dashes removed.
	 */
	class SAPWorkloadDirectory {
		  public String component;
		  public String periodStart;
		  public String periodType;
		  public int periodStartInt;
		  public long start;
		  public long end;
	  
	}
	
}
