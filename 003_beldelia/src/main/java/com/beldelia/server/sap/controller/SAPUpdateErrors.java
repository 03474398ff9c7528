/*
 * Reads SAP update errors over RFC, one hour at a time, stores them, then raises daily alerts.
 * Each call of _checkFromRFC reads VBHDR rows with return codes 2 to 201 whose VBDATE falls in the
 * window from start to start plus one hour, queues each row as an insert and moves start forward.
 * check then counts the stored errors per date for this system from yesterday on and queues an
 * alert for each date whose count reaches an alert level. The field start persists between calls
 * and is the only state carried from one run to the next.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.SAPRFCController;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Window start for the next read; it is moved only inside _checkFromRFC.
 */
public class SAPUpdateErrors extends RFCCaller {
	private SAPTime start = new SAPTime();
	public SAPUpdateErrors(SAPRFCController con) {
		super("UpdateErrors",con);
		defineCheck("sap.update-errors", "Update errors",()-> Periods.SAP_UPDATE_ERROR_CHECK.time);
	}
	@Override
	public boolean execute() {
		return collectCheck("sap.update-errors", "SAP update errors collected and evaluated.", this::_checkFromRFC);
	}
	/**
	 * Marks the check as failed and also writes the message, tagged ERROR, to the daily log.
	 */
	private void error(final String txt) {
		checkFailure(txt);
		SRFileLogger.logDaily("SAPUpdateErrors",system.getCode()+" - ERROR - "+txt);
	}
	private void log(final String txt) {
		SRFileLogger.logDaily("SAPUpdateErrors",system.getCode()+" - "+txt);
	}

	private boolean _checkFromRFC() {
		// Without a connection the window is left unchanged, so the same hour is tried again on
		// the next run.
		if (connector.connected().error) return false;
		
		SAPRFCTableReader reader = new SAPRFCTableReader(this.connector);
		// The end is fixed at one hour after start whatever the current time, so a start lagging
		// by several hours is caught up one hour per run.
		SAPTime end = new SAPTime().from(start.date.plusHours(1));
		SAPTime now = new SAPTime();
		final String period=start.dateTimeWithDash()+" to "+end.dateTimeWithDash();
		
		reader.table(SAPRFCTables.VBHDR)
				.fields( new String[] {"VBUSR","VBREPORT","VBDATE","VBKEY","VBTCODE","VBSTATE","VBRC","VBCLINAME"
				,"VBMANDT",})
				.filter("( VBRC >= 2"+ " AND VBRC <= 201"+ " )")// Query only for error updates 
				.filter(" AND ")
				.filter("( VBDATE > "+ start.dateTime + " )")//get only the number in the date field bcs we are reading number field
				.filter(" AND ")
				.filter("( VBDATE <= "+ end.dateTime+ " )");//get only the number in the date field bcs we are reading number field
		String query=reader.getFilter();
		log("RFC- CHECK Query:"+query);
		if (reader.read().error) {
			error("RFC-CANNOT READ "+reader.errorText+"  Query:"+query);
			return false;
		}
		long found=0;
		SAPUpdateError t;
		SAPRFCTableRow row;
		// Each row is stored; start jumps to a row's date only when that date is later than the
		// current start, and found counts only those jumps.
		while ((row=reader.next())!=null) {
			t = new SAPUpdateError();
			t.date = new SAPTime(row.get("VBDATE"));
			t.user=row.get("VBUSR");//User
			t.from= "RFC";
			t.clientNumber=row.get("VBMANDT"); //client number
			t.clientName= row.get("VBCLINAME"); //client name
			t.status = row.getInt("VBSTATE");
			t.returnCode = row.getInt("VBRC");
			t.program = row.get("VBREPORT");//Program
			t.tcode = row.get("VBTCODE");//Transaction code
			t.key = row.get("VBKEY");//Update Key value
			t.sid=system.id;
			t.hid=instance.hostID();
			t.iid=instance.id;

			t.host=instance.hostName();
			t.inr=instance.nr;
			t.query=query;
			add(t);


			
			if (t.date.dateTime>start.dateTime) {
				 start.from(t.date.date);
				 found++;
			}
		}
		// nothing new and the window lags behind: move it forward one hour
		if (found<1 && start.date.compareTo(new SAPTime().date.minusMinutes(80))<0) start.from(start.date.plusHours(1));
		
		
		// never start later than one hour ago
		if (start.date.compareTo(now.date.minusMinutes(60))>0) start.from(now.date.minusMinutes(60));
		
		log("Found:"+found+" Query:"+query);
		checkSummary("Checked update errors for " + period + "; " + reader.rowCount() + " records returned.");
		check();
		return true;
	}
	/**
	 * hash() is called first so that t.hash is set before it is bound as the last of the 23
	 * values.
	 */
	private void add(final SAPUpdateError t) {
		t.hash();
		SRQuery query = new SRQuery("INSERT OR REPLACE INTO srsap_update_errors"
				+ "(saved,"
				+ "sid,hid,iid,"
				+ " scode,"
				+ " inr," 
				+ " date,time,datetime,"
				+ " epoch,"
				+ " query,readfrom,"
				+ " returncode,status,"
				+ " host,"
				+ " clientnumber,clientname,"
				+ " tcode,program,user,updkey,"
				+ " description,"
				+ " hash"
				+ ")"
				+ "  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				System.currentTimeMillis(),
				t.sid,t.hid,t.iid,
				system.getCode(),
				t.inr,
				t.date.day(),t.date.time(),t.date.dateTime,
				t.date.epoch(),
				t.query,t.from,
				t.returnCode,t.status,
				t.host,
				t.clientNumber,t.clientName,
				t.tcode,t.program,t.user,t.key,
				t.description,
				t.hash);
		manager.dbSAPUpdateErrors.queue(query);
	}
	private void check() {
		// The settings map an error count to an alert level; when every level is ignored no query
		// is run.
		AlertSetting stp = AlertSettings.get(system, 60);
		if (stp.allIgnored()) return;
		// Yesterday as a yyyyMMdd number, so the query covers yesterday and today.
		String key=LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		long keyLong=Utils.toLong(key);

		String sql="select date,count(id) cnt from srsap_update_errors "+
				" where sid=? "+
				" and date>=?"+
				" group by date"+
				" having cnt>0";

		GenericTable tbl=manager.dbSAPUpdateErrors.getData(sql,system.id,keyLong);
		if (tbl.error) {	
			checkFailure(tbl.errorMessage);
			return;
		}
		while (tbl.next()) {
			long cnt = tbl.getLong("cnt");
			String date=  tbl.getString("date");
			byte level=stp.getType(cnt);
			// Counts that map to a level below 1 raise no alert.
			if (level<1) continue;

			String title = "SAP Update Error (Daily)";
			String detail=Utils.sapDateToDashed(date);
			String description=cnt+" update errors";

			manager.alerts.creator.queue(system, level, stp.code, title, detail, description);
		}
	}

}
