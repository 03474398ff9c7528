/*
 * Handles SAP system report requests chosen by op. check, create and progress pass a period, taken
 * from the start parameter, to the report object of the system found by sid. getall and errors
 * read the sap_reports and sap_report_steps tables. resend rebuilds a report object from one
 * stored row and mails it again through SAPReportSender. checkall passes straight to the systems
 * collection.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Settings;
import com.beldelia.server.Web;
import com.beldelia.server.sap.report.SAPReportSender;
import com.beldelia.server.sap.report.SAPSystemReport;
import com.beldelia.server.system.SAPSystem;

public class SAPISAPReport {
	private RequestContainer api;

	public SAPISAPReport(RequestContainer api){
		this.api = api;
	}

	public String get() {

		String op = api.request.getParameter("op");

		switch (op) {
		case "check":
			return check();
		case "create":
			return create();
		case "progress":
			return progress();
		case "getall":
			return getAll();
		case "errors":
			return errors();
		case "resend":
			return resend();
		case "checkall":
			return checkAll();
		default:
			return JsonUtils.error("Incorrect Operation");
		}
	}

	private String check() {
		int sid = Web.getParameterInteger(api.request,"sid");
		String period = Web.getParameterString(api.request,"start");

		SAPSystem system = api.manager.systems.get(sid);
		// An unknown sid returns an error before the report object is touched. create and progress
		// follow the same guard.
		if(system==null) return JsonUtils.error("Incorrect system id");

		return system.report.getReport(period);
	}

	private String create() {
		int sid = Web.getParameterInteger(api.request,"sid");
		String period = Web.getParameterString(api.request,"start");

		SAPSystem system = api.manager.systems.get(sid);
		if(system==null) return JsonUtils.error("Incorrect system id");

		return system.report.create(period,false);
	}

	private String progress() {
		int sid = Web.getParameterInteger(api.request,"sid");
		String period = Web.getParameterString(api.request,"start");

		SAPSystem system = api.manager.systems.get(sid);
		if(system==null) return JsonUtils.error("Incorrect system id");

		return system.report.getProgress(period);
	}

	private String getAll() {

		// A sid of 0 or less lists reports for all systems. In that case params stays null and the
		// query has no placeholder to bind.
		long sid = Web.getParameterLong(api.request,"sid");
		Object[] params = null;

		// The subquery adds errorcount to each report: the number of its steps whose status is
		// error.
		String query = "select id,sid,scode,sname,period,mails,status,created,sent,mailsenderrors,filename,"
				+ "(select count(id) from sap_report_steps where rid=sr.id and status='error') as errorcount"
				+ " from sap_reports sr ";

		if(sid>0) {
			query += " where sid=?";
			params = new Object[] {sid};
		}
		// Rows are sorted by period and then scode in ascending order and capped at 100. With more
		// reports than that, only the first 100 in this order are listed.
		query += " order by period,scode limit 100";

		GenericTable data = api.db.getData(query, params);
		if(data.error) return JsonUtils.error("Database Error");

		SRJson json = new SRJson();
		SRJsonNode reports = json.addArray("reports");
		// The report folder is sent once at top level so the client can build file paths from each
		// bare filename.
		json.add("folder",Data.SAPReportDir);

		while(data.next()) {
			SRJsonNode report = new SRJsonNode();
			report.add("id",data.getLong("id"));
			report.add("sid",data.getLong("sid"));
			report.add("scode",data.getString("scode"));
			report.add("sname",data.getString("sname"));
			report.add("period",data.getString("period"));
			report.add("mails",data.getString("mails"));
			report.add("status",data.getString("status"));
			report.add("mailsenderrors",data.getString("mailsenderrors"));
			report.add("errorcount",data.getLong("errorcount"));
			report.add("created",data.getLong("created"));
			report.add("sent",data.getLong("sent"));

			String filename = data.getString("filename");
			// Each file is checked under Data.SAPReportDir. A missing file gets an NA- prefix and
			// fileexist false, so a row with r1.pdf is listed as NA-r1.pdf.
			boolean exist = Utils.fileExist(Data.SAPReportDir + "/" + filename);
			if(!exist) filename = "NA-" + filename;
			
			report.add("filename",filename);
			report.add("fileexist",exist);
			reports.addToArray(report);
		}

		return json.toString();
	}
	
	private String resend() {
		SRJson json = new SRJson();
		
		int rid = Web.getParameterInteger(api.request,"rid");
		
		// One row is looked up by report id. A database error is returned with its own message,
		// and a missing row gives "Report is not found".
		GenericTable data = api.db.getData("select sid,scode,sname,filename,period from sap_reports where id=?",rid);
		if(data.error) return JsonUtils.error(data.errorMessage);
		
		if(!data.next()) return JsonUtils.error("Report is not found");
		
		String filename = data.getString("filename");
		
		// Only the stored columns are copied into the new report. Every other field keeps the
		// default that SAPSystemReport gives it.
		SAPSystemReport report = new SAPSystemReport();
		report.id = rid;
		report.scode = data.getString("scode");
		report.sid = data.getLong("sid");
		report.period(data.getString("period"));
		report.fileName(filename);
		report.sname = data.getString("sname");
		
		SAPReportSender sender = new SAPReportSender(api.manager);
		CallResult ret = sender.send(report);
		// On a send error, only the sender's message is returned. On success, the reply shows the
		// configured receivers from the sap_report_receivers setting and the file name that was
		// sent.
		if(ret.error) return JsonUtils.error(ret.message);

		json.add("addresses",Settings.get("sap_report_receivers"));
		json.add("filename",report.fileName());

		return json.toString();
	}

	private String errors() {
		int rid = Web.getParameterInteger(api.request,"rid");
		// Only the steps with error status for this report are selected, and they are returned as
		// a JSON array under errors.
		GenericTable data = api.db.getData("select step,message,created from sap_report_steps where rid=? and status='error'",rid);
		return data.toJSON("errors").toString();
	}
	
	private String checkAll() {
		return api.manager.systems.checkReports();
	}


}
