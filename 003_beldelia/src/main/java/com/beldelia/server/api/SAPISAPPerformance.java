/*
 * Serves SAP workload-monitor views over HTTP: get() reads the "op" parameter and dispatches to
 * one handler per view. The RFC-based views look up the system by "sid" and take its connected RFC
 * controller. They queue an SWNC collector call whose listener turns the returned JCo table into
 * JSON and sends it as the reply, while the handler returns right after queueing. The three yearly
 * views instead run SQL over the stored srsap_workload_user_tcodes table for the last year and
 * return their JSON directly. Most handlers first merge rows in HashMaps keyed by user,
 * transaction code, time or script, then emit arrays with short field keys.
 */
package com.beldelia.server.api;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoTable;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SAPWorkloadUserTransaction;
import com.beldelia.common.sap.rfc.SRSAPMemory;
import com.beldelia.common.sap.rfc.SRSAPTaskTime;
import com.beldelia.common.sap.rfc.SRSAPTransaction;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class SAPISAPPerformance {
	/**
	 * Shared request context: handlers read their parameters from api.request and find systems in
	 * api.manager.systems, and the yearly views query api.manager.dbSAPWorkload; it is also passed
	 * to every RFCRequest constructor.
	 */
	private RequestContainer api;
	
	public SAPISAPPerformance(RequestContainer api) {
		this.api=api;
	}

	/**
	 * Maps the "op" parameter to a handler by exact, case-sensitive string match; any value not
	 * listed falls through to the error below, which names the rejected op.
	 */
	public String get() {
		String op=api.request.getParameter("op");
		
		switch(op) {
			case "workloaddirectory": return workloadDirectory();
			case "workload": return workload();
			case "workloadgraph": return workloadGraph();
			case "usertcodes": return userTcodes();
			case "tasktimes": return taskTimes();
			case "memory": return memory();
			case "transactions": return transactions();
			case "userworkload": return userWorkload();
			case "usertcodesyearly": return userTcodesYearly();
			case "singleusertcodesyearly": return singleUserTcodesYearly();
			case "userlistyearly": return userListYearly();
		}
		
		return JsonUtils.error("Incorrect Operation.SAPISAPPerformance:"+op);
	}
	
	private String workloadDirectory() {
		// Shared by all the RFC handlers: an unknown sid, or a system with no connected RFC
		// controller, is answered at once with an error and nothing is queued.
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		SAPRFCController sapC=sapS.getConnectedRFC();
		if(sapC==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
		
		// addRequest only queues the call; completed() runs later with the result, and each of its
		// branches returns the value of sendHttpResponse for either the error or the data.
		sapC.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_DIRECTORY,api,new RFCRequestListener() {
			@Override
			public boolean completed(RFCRequest request) {
				if(request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:"+request.errorText));
				// Sends the function's own JSON rendering as it is, without the row reshaping the
				// other handlers do.
				return request.sendHttpResponse(request.function.json(0));
			}
		}).enableTables("DIRECTORY_SHORT"));
		
		// This string is what get() returns once the call is queued; the data itself is sent from
		// completed().
		return JsonUtils.error("RFC Error");
	}
	
	/**
	 * Requests system load for the period beginning at "start" with type "period", then keeps only
	 * rows whose COMPONENT equals the "component" parameter.
	 */
	private String workload() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		String start=com.beldelia.server.Web.getParameterString(api.request, "start");
		String period=com.beldelia.server.Web.getParameterString(api.request, "period");
		String component=com.beldelia.server.Web.getParameterString(api.request, "component");
				
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		SAPRFCController sapC=sapS.getConnectedRFC();
		if(sapC==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
		
		sapC.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_SYSTEMLOAD,api,new RFCRequestListener() {
			@Override
			public boolean completed(RFCRequest request) {
				if(request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:"+request.errorText));
				
				JCoTable table=request.function.exportTable("T_SYSTEMLOAD");
				if(table==null) return request.sendHttpResponse(JsonUtils.error("Cannot get table"));
				
				SRJson json=new SRJson();
				SRJsonNode arr=json.addArray("rows");
				
				for(int i=0;i<table.getNumRows();i++) {
					table.setRow(i);
					// Filtering happens here rather than in the call, because only PERIODSTRT and
					// PERIODTYPE are passed below; a component string that differs in any
					// character matches no rows and yields an empty "rows" array.
					if(table.getString("COMPONENT").equals(component)) {
						SRJsonNode rec=new SRJsonNode();
						// Copies every field of the current row as a string under its own column
						// name, so the JSON mirrors whatever columns T_SYSTEMLOAD carries.
						JCoFieldIterator it=table.getFieldIterator();
						while(it.hasNextField()) {
							JCoField field=it.nextField();
							rec.add(field.getName(),field.getString());
						}
						// Average response time per step is added as an extra key from RESPTI over
						// COUNT; for example 4500 over 15 steps gives 300.0.
						rec.add("RESPAVG",(double)(table.getLong("RESPTI")/table.getLong("COUNT")));
						arr.addToArray(rec);
					}
				}
				
				return request.sendHttpResponse(json.toString());
			}
		}).param("PERIODSTRT",start).param("PERIODTYPE",period)); 
		
		return JsonUtils.error("RFC Error");
	}
	
	/**
	 * Same row copying as workload() but without RESPAVG; COMPONENT is sent to the RFC call and no
	 * PERIODSTRT is given, while rows are still filtered locally on the component.
	 */
	private String workloadGraph() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		String component=com.beldelia.server.Web.getParameterString(api.request, "component");
		String period=com.beldelia.server.Web.getParameterString(api.request, "period");
				
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		SAPRFCController sapC=sapS.getConnectedRFC();
		if(sapC==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
		
		sapC.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_SYSTEMLOAD,api,new RFCRequestListener() {
			@Override
			public boolean completed(RFCRequest request) {
				if(request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:"+request.errorText));
				
				JCoTable table=request.function.exportTable("T_SYSTEMLOAD");
				if(table==null) return request.sendHttpResponse(JsonUtils.error("Cannot get table"));
				
				SRJson json=new SRJson();
				SRJsonNode rows=json.addArray("rows");
				
				for(int i=0;i<table.getNumRows();i++) {
					table.setRow(i);
					if(table.getString("COMPONENT").equals(component)) {
						SRJsonNode rec=new SRJsonNode();
						JCoFieldIterator it=table.getFieldIterator();
						while(it.hasNextField()) {
							JCoField field=it.nextField();
							rec.add(field.getName(),field.getString());
						}
						rows.addToArray(rec);
					}
				}
				
				return request.sendHttpResponse(json.toString());
			}
		}).param("COMPONENT",component).param("PERIODTYPE",period)); 
		
		return JsonUtils.error("RFC Error");
	}
	
	/**
	 * Builds a two-level pivot of the USERTCODE aggregate: grouped by user and then transaction
	 * when "base" is "user", and by transaction and then user for any other base value.
	 */
	private String userTcodes() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		String start=com.beldelia.server.Web.getParameterString(api.request, "start");
		String period=com.beldelia.server.Web.getParameterString(api.request, "period");
		String component=com.beldelia.server.Web.getParameterString(api.request, "component");
		String base=com.beldelia.server.Web.getParameterString(api.request, "base");
				
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		SAPRFCController sapC=sapS.getConnectedRFC();
		if(sapC==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
		
		sapC.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES,api,new RFCRequestListener() {
			@Override
			public boolean completed(RFCRequest request) {
				if(request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:"+request.errorText));
				
				JCoTable table=request.function.table("USERTCODE");
				if(table==null) return request.sendHttpResponse(JsonUtils.error("Cannot get table"));
				
				SRJson json=new SRJson();
				// Echoes base so that each "item" and "va" below can be read as either a user or a
				// transaction code.
				json.add("base",base);
				SRJsonNode arr=json.addArray("rows");
				
				HashMap<String,HashMap<String,SAPWorkloadUserTransaction>> map=new HashMap<>();
				for(int i=0;i<table.getNumRows();i++) { // map by user or tcode
					table.setRow(i);
					String user=table.getString("ACCOUNT");
					String entryScript=table.getString("ENTRY_ID");
					String tcode=entryScript;
					String program="";
					// An ENTRY_ID of at least 72 characters holds the transaction code in
					// positions 0 to 39 and the program in 40 to 71, each trimmed; a shorter one
					// is taken whole as the code with an empty program.
					if(entryScript.length()>71) {
						tcode=entryScript.substring(0, 40).trim();
						program=entryScript.substring(40, 72).trim();
					}
					
					// Outer key is the user when base is "user", else the transaction code; the
					// inner key below is the other one, so each user and transaction pair gets
					// exactly one accumulator.
					HashMap<String,SAPWorkloadUserTransaction> submap=map.get(base.equals("user")?user:tcode);
					if(submap==null) {
						submap=new HashMap<>();
						map.put(base.equals("user")?user:tcode,submap);
					}
					
					SAPWorkloadUserTransaction ut=submap.get(base.equals("user")?tcode:user);				
					if(ut==null) {
						ut=new SAPWorkloadUserTransaction();
						submap.put(base.equals("user")?tcode:user,ut);
					}
					
					// A later row with the same outer and inner keys adds its steps and response
					// time to the stored values, as transactions() and userWorkload() also
					// accumulate.
					ut.user=user;
					ut.tcode=tcode;
					// report keeps the program of the last row merged into this accumulator and is
					// not written to the JSON.
					ut.report=program;
					ut.steps+=table.getLong("COUNT");
					ut.responseTime+=table.getLong("RESPTI");
				}
				
				Iterator<Entry<String,HashMap<String,SAPWorkloadUserTransaction>>> it=map.entrySet().iterator();
				while(it.hasNext()) {
					Entry<String,HashMap<String,SAPWorkloadUserTransaction>> entry=it.next();
					HashMap<String,SAPWorkloadUserTransaction> datamap=entry.getValue();
					
					// Each group's entries are sorted by accumulated response time, largest first;
					// the groups themselves come out in HashMap order, which is unspecified.
					ArrayList<SAPWorkloadUserTransaction> list=new ArrayList<>(datamap.values());
					list.sort(new Comparator<SAPWorkloadUserTransaction>() {
						@Override
						public int compare(SAPWorkloadUserTransaction o1, SAPWorkloadUserTransaction o2) {
							return Long.compare(o2.responseTime,o1.responseTime);
						}
					});
					
					SRJsonNode rec=new SRJsonNode();
					rec.add("item",entry.getKey());
					SRJsonNode tca=rec.addArray("values");
					Iterator<SAPWorkloadUserTransaction> it2=list.iterator();
					while(it2.hasNext()) {
						SAPWorkloadUserTransaction ut=it2.next();
						SRJsonNode tc=new SRJsonNode();
						// "va" is the inner key: the transaction code under base "user", the user
						// otherwise. Example: rows U1/VA01 with 5 and 3 steps and U1/ME21N with 2
						// steps give item U1 with VA01 at st 8 and ME21N at st 2.
						tc.add("va",base.equals("user")?ut.tcode:ut.user);
						tc.add("st", ut.steps);
						tc.add("rt", ut.responseTime);
						tca.addToArray(tc);
					}					
					
					arr.addToArray(rec);
				}
				
				return request.sendHttpResponse(json.toString());
			}
		}).param("COMPONENT",component).param("PERIODSTRT",start).param("PERIODTYPE",period).enableTables("USERTCODE")); 
		
		return JsonUtils.error("RFC Error");
	}
	
	/**
	 * Reads stored workload from the database instead of RFC, keeping for each user at most ten
	 * transactions ranked by the chosen total.
	 */
	private String userTcodesYearly() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		String order=com.beldelia.server.Web.getParameterString(api.request, "order"); //steps responsetime
		// Only "steps" or "resptime" can reach the SQL text below: "responsetime" picks resptime,
		// and every other value keeps steps.
		String orderby="steps";
		if(order.equals("responsetime")) orderby="resptime";
		
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		
		SRJson json=new SRJson();
		// row_number restarts for each user and numbers that user's transactions by descending
		// sum, so rn<=10 keeps each user's top ten; limit 1000 caps the rows across all users
		// together.
		String query="select * from ("+
			"select "+
			"user,tcode,sum(steps)as totalsteps,sum(resptime) as totalresponsetime, min(start) as minstart,max(end) as maxend,"+
			"row_number() over (partition by user order by sum("+orderby+") desc) rn "+
			"from srsap_workload_user_tcodes "+
			"where periodstart>=? and sid=? "+
			"group by user,tcode "+
			"order by user asc"+
		") where rn<=10 limit 1000";
	
		// The lower bound is one year before now, and the same dayLong() value is used both in the
		// filter and as "periodstart" in the reply.
		SAPTime curYear=new SAPTime().minusYear(1);

		// Arguments follow the order of the ? marks in the query: period start first, then sid.
		GenericTable rs=api.manager.dbSAPWorkload.getData(query, curYear.dayLong(),sid);
		json.add("periodstart", curYear.dayLong());
		
		// On a database error the partly built json is dropped and only the error message is
		// returned.
		if(rs.error) {
			return JsonUtils.error(rs.errorMessage);
		}
		
		SRJsonNode users=json.addArray("rows");
		
		// Start and end markers: each row narrows them to the earliest minstart and latest maxend;
		// with no rows they are reported unchanged, minstart as 8888888888888888888 and maxend as
		// 0.
		long globalStart=8888888888888888888L, globalEnd=0L;
		
		// Rows are regrouped by user; each user's list keeps the order the rows arrive in, while
		// users are emitted in HashMap order.
		HashMap<String,ArrayList<SAPWorkloadUserTransaction>> map=new HashMap<>();
		while(rs.next()) {
			String user=rs.getString("user");
			ArrayList<SAPWorkloadUserTransaction> utc=map.get(user);
			if(utc==null) {
				utc=new ArrayList<>();
				map.put(user, utc);
			}
			
			SAPWorkloadUserTransaction ut=new SAPWorkloadUserTransaction();
			ut.user=user;
			ut.tcode=rs.getString("tcode");
			ut.steps=rs.getLong("totalsteps");
			ut.responseTime=rs.getLong("totalresponsetime");
			
			long start=rs.getLong("minstart");
			long end=rs.getLong("maxend");
			if(start<globalStart) globalStart=start;
			if(end>globalEnd) globalEnd=end;
			
			utc.add(ut);
		}
		
		json.add("minstart",globalStart);
		json.add("maxend",globalEnd);
		
		Iterator<Entry<String,ArrayList<SAPWorkloadUserTransaction>>> it=map.entrySet().iterator();
		while(it.hasNext()) {
			Entry<String,ArrayList<SAPWorkloadUserTransaction>> entry=it.next();
			String user=entry.getKey();
			ArrayList<SAPWorkloadUserTransaction> list=entry.getValue();
			
			SRJsonNode userNode=new SRJsonNode();
			userNode.add("user", user);
			users.addToArray(userNode);
			
			SRJsonNode tcodes=userNode.addArray("transactions");
			Iterator<SAPWorkloadUserTransaction> it2=list.iterator();
			while(it2.hasNext()) {
				SAPWorkloadUserTransaction ut=it2.next();
				
				SRJsonNode tc=new SRJsonNode();
				// Short keys: tc is the transaction code, cn the total steps, rt the total
				// response time.
				tc.add("tc",ut.tcode);
				tc.add("cn",ut.steps);
				tc.add("rt",ut.responseTime);
				
				tcodes.addToArray(tc);				
				
			}			
		}
		
		return json.toString();
	}		
	
	/**
	 * Returns one user's per-transaction totals over the last year in alphabetical order of
	 * transaction code, each row with its own first start and last end.
	 */
	private String singleUserTcodesYearly() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		String user=com.beldelia.server.Web.getParameterString(api.request, "user");
		
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		
		SRJson json=new SRJson();
		String query="select tcode,sum(steps)as totalsteps,sum(resptime) as totalresponsetime, min(start) as minstart,max(end) as maxend "+
		" from srsap_workload_user_tcodes "+
		" where periodstart>=? and user=? and sid=? "+
		" group by tcode "+
		" order by tcode ";
	
		SAPTime curYear=new SAPTime().minusYear(1);

		// Argument order matches the ? marks: period start, then user, then sid.
		GenericTable rs=api.manager.dbSAPWorkload.getData(query, curYear.dayLong(),user,sid);
		json.add("periodstart", curYear.dayLong());
		json.add("user",user);
		
		if(rs.error) {
			return JsonUtils.error(rs.errorMessage);
		}
		
		SRJsonNode arr=json.addArray("rows");
		
		// Same markers as userTcodesYearly(): an empty result reports minstart 8888888888888888888
		// and maxend 0.
		long globalStart=8888888888888888888L, globalEnd=0L;
		while(rs.next()) {
			SRJsonNode n=new SRJsonNode();
			n.add("tc",rs.getString("tcode"));
			n.add("st",rs.getLong("totalsteps"));
			n.add("rt",rs.getLong("totalresponsetime"));
			
			n.add("ms",rs.getLong("minstart"));
			n.add("me",rs.getLong("maxend"));
			
			long start=rs.getLong("minstart");
			long end=rs.getLong("maxend");
			if(start<globalStart) globalStart=start;
			if(end>globalEnd) globalEnd=end;
			
			arr.addToArray(n);
		}
		
		json.add("minstart", globalStart);
		json.add("maxend", globalEnd);
		
		return json.toString();
	}	
	
	/**
	 * Returns per-user totals over the last year, alphabetical by user and capped at 1000 users;
	 * unlike the other two yearly views it reports no overall start or end.
	 */
	private String userListYearly() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		
		SRJson json=new SRJson();
		String query="select user,sum(steps)as totalsteps,sum(resptime) as totalresponsetime, min(start) as minstart,max(end) as maxend  "+
		" from srsap_workload_user_tcodes "+
		" where sid=? and periodstart>=? " +
		" group by user "+
		" order by user limit 1000 ";
	
		SAPTime curYear=new SAPTime().minusYear(1);

		// Here sid comes before the period start, matching this query's "sid=? and periodstart>=?"
		// order.
		GenericTable rs=api.manager.dbSAPWorkload.getData(query, sid,curYear.dayLong());
		json.add("periodstart", curYear.dayLong());
		
		if(rs.error) {
			return JsonUtils.error(rs.errorMessage);
		}
		
		SRJsonNode arr=json.addArray("rows");
		while(rs.next()) {
			SRJsonNode n=new SRJsonNode();
			n.add("us",rs.getString("user"));
			n.add("st",rs.getLong("totalsteps"));
			n.add("rt",rs.getLong("totalresponsetime"));
			
			n.add("me",rs.getLong("maxend"));
			n.add("ms",rs.getLong("minstart"));
			
			arr.addToArray(n);
		}
		
			
		return json.toString();
	}			
	
	/**
	 * Sums USERTCODE rows for each transaction code across all users and returns them by summed
	 * response time, largest first.
	 */
	private String transactions() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		String start=com.beldelia.server.Web.getParameterString(api.request, "start");
		String period=com.beldelia.server.Web.getParameterString(api.request, "period");
		String component=com.beldelia.server.Web.getParameterString(api.request, "component");
				
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		SAPRFCController sapC=sapS.getConnectedRFC();
		if(sapC==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
		
		sapC.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES,api,new RFCRequestListener() {
			@Override
			public boolean completed(RFCRequest request) {
				if(request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:"+request.errorText));
				
				JCoTable table=request.function.table("USERTCODE");
				if(table==null) return request.sendHttpResponse(JsonUtils.error("Cannot get table"));
			
				SRJson json=new SRJson();
				SRJsonNode arr=json.addArray("rows");
				
				HashMap<String,SRSAPTransaction> map=new HashMap<>();
				for(int i=0;i<table.getNumRows();i++) {
					table.setRow(i);
					String entryScript=table.getString("ENTRY_ID");
					
					// Rows whose ENTRY_ID is shorter than 72 characters are skipped here, while
					// userTcodes() keeps them with the whole string as the code; everything from
					// position 72 on becomes vdir.
					if(entryScript.length()>71) { // in most cases script=40 report=72
						String tcode=entryScript.substring(0, 40).trim();
						String report=entryScript.substring(40, 72).trim();
						String vdir=entryScript.substring(72).trim();
						
						SRSAPTransaction tx=map.get(tcode);
						if(tx==null) {
							tx=new SRSAPTransaction();
							map.put(tcode, tx);
						}
						// job and type are overwritten by each row with this code, so they hold
						// the last row's report and tail; type is not emitted.
						tx.tcode=tcode;
						tx.job=report;
						tx.type=vdir;
						tx.responseTime+=table.getLong("RESPTI");
						tx.processingTime+=table.getLong("PROCTI");
						tx.cpuTime+=table.getLong("CPUTI");
						tx.steps+=table.getInt("COUNT");
					}
					
				}
				
				// Copied out of the map so it can be sorted, since the HashMap itself has no
				// order.
				ArrayList<SRSAPTransaction> list=new ArrayList<>(map.values());
				list.sort(new Comparator<SRSAPTransaction>() {
					@Override
					public int compare(SRSAPTransaction o1, SRSAPTransaction o2) {
						return Long.compare(o2.responseTime,o1.responseTime);
					}
				});
				
				Iterator<SRSAPTransaction> it=list.iterator();
				while(it.hasNext()) {
					SRSAPTransaction tc=it.next();
					
					SRJsonNode rec=new SRJsonNode();
					rec.add("tc",tc.tcode);
					rec.add("rp",tc.job);
					rec.add("st",tc.steps);
					rec.add("rt",tc.responseTime);
					rec.add("pt",tc.processingTime);
					rec.add("ct",tc.cpuTime);																
					arr.addToArray(rec);
				}				
				
				return request.sendHttpResponse(json.toString());
			}
		}).param("COMPONENT",component).param("PERIODSTRT",start).param("PERIODTYPE",period).enableTables("USERTCODE")); 
		
		return JsonUtils.error("RFC Error");
	}	
	
	/**
	 * Sums USERWORKLOAD rows per USERNAME and adds an average response time per step.
	 */
	private String userWorkload() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		String start=com.beldelia.server.Web.getParameterString(api.request, "start");
		String period=com.beldelia.server.Web.getParameterString(api.request, "period");
		String component=com.beldelia.server.Web.getParameterString(api.request, "component");
				
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		SAPRFCController sapC=sapS.getConnectedRFC();
		if(sapC==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
		
		sapC.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES,api,new RFCRequestListener() {
			@Override
			public boolean completed(RFCRequest request) {
				if(request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:"+request.errorText));
				
				JCoTable table=request.function.table("USERWORKLOAD");				
				if(table==null) return request.sendHttpResponse(JsonUtils.error("Cannot get table"));
				
				SRJson json=new SRJson();
				SRJsonNode arr=json.addArray("rows");
				
				HashMap<String,SRSAPTransaction> map=new HashMap<>();
				for(int i=0;i<table.getNumRows();i++) {
					table.setRow(i);
					
					String username=table.getString("USERNAME");
					SRSAPTransaction tx=map.get(username);
					if(tx==null) {
						tx=new SRSAPTransaction();
						tx.user=username;
						map.put(username, tx);
					}
					tx.responseTime+=table.getLong("RESPTI");
					tx.processingTime+=table.getLong("PROCTI");
					tx.cpuTime+=table.getLong("CPUTI");
					// VALUE_0 is summed into dbTime and emitted as "dt".
					tx.dbTime+=table.getLong("VALUE_0");
					tx.steps+=table.getInt("COUNT");
				}
				
				Iterator<SRSAPTransaction> it=map.values().iterator();
				while(it.hasNext()) {
					SRSAPTransaction tx=it.next();
					// The average is taken only after all rows are merged, from the totals: 900
					// response time over 3 steps gives 300. Users are emitted in HashMap order,
					// unsorted.
					tx.averageResponseTime=tx.responseTime/tx.steps;
					
					SRJsonNode rec=new SRJsonNode();
					rec.add("nm",tx.user);
					rec.add("st",tx.steps);
					rec.add("rt",tx.responseTime);
					rec.add("pt",tx.processingTime);
					rec.add("ct",tx.cpuTime);
					rec.add("dt",tx.dbTime);
					rec.add("art",tx.averageResponseTime);																
					arr.addToArray(rec);
				}
				
				return request.sendHttpResponse(json.toString());
			}
		}).param("COMPONENT",component).param("PERIODSTRT",start).param("PERIODTYPE",period).enableTables("USERWORKLOAD")); 
		
		return JsonUtils.error("RFC Error");
	}
	
	/**
	 * Groups TASKTIMES rows by their TIME value, summing steps and the three times, and returns
	 * them ordered by TIME.
	 */
	private String taskTimes() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		String start=com.beldelia.server.Web.getParameterString(api.request, "start");
		String period=com.beldelia.server.Web.getParameterString(api.request, "period");
		String component=com.beldelia.server.Web.getParameterString(api.request, "component");
				
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		SAPRFCController sapC=sapS.getConnectedRFC();
		if(sapC==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
		
		sapC.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES,api,new RFCRequestListener() {
			@Override
			public boolean completed(RFCRequest request) {
				if(request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:"+request.errorText));
				
				JCoTable table=request.function.table("TASKTIMES");				
				if(table==null) return request.sendHttpResponse(JsonUtils.error("Cannot get table"));
				
				SRJson json=new SRJson();
				SRJsonNode arr=json.addArray("rows");
				
				HashMap<String,SRSAPTaskTime> map=new HashMap<>();
				for(int i=0;i<table.getNumRows();i++) {
					table.setRow(i);
					
					String timename=table.getString("TIME");
					SRSAPTaskTime tx=map.get(timename);
					if(tx==null) {
						tx=new SRSAPTaskTime();
						map.put(timename,tx);
					}
					tx.time=timename;
					tx.steps+=table.getLong("COUNT");
					tx.responseTime+=table.getLong("RESPTI");
					tx.processingTime+=table.getLong("PROCTI");
					tx.cpuTime+=table.getLong("CPUTI");
				}				
				
				ArrayList<SRSAPTaskTime> list=new ArrayList<>(map.values());
				list.sort(new Comparator<SRSAPTaskTime>() {
					@Override
					public int compare(SRSAPTaskTime o1, SRSAPTaskTime o2) {
						// String comparison is by characters, so "10" sorts before "9" unless the
						// TIME values share a fixed width.
						return o1.time.compareTo(o2.time);
					}
				});
				
				Iterator<SRSAPTaskTime> it=list.iterator();
				while(it.hasNext()) {
					SRSAPTaskTime tt=it.next();
					
					SRJsonNode rec=new SRJsonNode();
					rec.add("time",tt.time);
					rec.add("res",tt.responseTime);
					rec.add("pro",tt.processingTime);
					rec.add("cpu",tt.cpuTime);
					rec.add("stp",tt.steps);										
					arr.addToArray(rec);
				}
				
				return request.sendHttpResponse(json.toString());
			}
		}).param("COMPONENT",component).param("PERIODSTRT",start).param("PERIODTYPE",period).enableTables("TASKTIMES")); 
		
		return JsonUtils.error("RFC Error");
	}	
	
	/**
	 * Builds two summaries from the MEMORY table in one pass, one per program script and one per
	 * ACCOUNT.
	 */
	private String memory() {
		int sid=com.beldelia.server.Web.getParameterInteger(api.request, "sid");
		String start=com.beldelia.server.Web.getParameterString(api.request, "start");
		String period=com.beldelia.server.Web.getParameterString(api.request, "period");
		String component=com.beldelia.server.Web.getParameterString(api.request, "component");
				
		SAPSystem sapS=api.manager.systems.get(sid);
		if(sapS==null) return JsonUtils.error("Incorrect system id");
		SAPRFCController sapC=sapS.getConnectedRFC();
		if(sapC==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
		
		sapC.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES,api,new RFCRequestListener() {
			@Override
			public boolean completed(RFCRequest request) {
				if(request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:"+request.errorText));
				
				JCoTable table=request.function.table("MEMORY");				
				if(table==null) return request.sendHttpResponse(JsonUtils.error("Cannot get table"));
				
				SRJson json=new SRJson();
				SRJsonNode arrt=json.addArray("transactions");
				SRJsonNode arrut=json.addArray("users");
				
				HashMap<String,SRSAPMemory> map=new HashMap<>();
				HashMap<String,SRSAPMemory> umap=new HashMap<>();
				
				for(int i=0;i<table.getNumRows();i++) {
					table.setRow(i);
					String script="";
					String entry=table.getString("ENTRY_ID");
					String account=table.getString("ACCOUNT");
					String report="";
					
					// Script and report come from the same fixed ENTRY_ID positions as in
					// userTcodes(); a shorter entry leaves both empty, so all such rows merge
					// under the "" script key.
					if(entry.length()>71) { // in most cases script=40 report=72
						script=entry.substring(0, 40).trim();
						report=entry.substring(40, 72).trim();						
					}
					
					// name and job are set only when a key is first seen, so job keeps the first
					// row's report, while transactions() keeps the last.
					SRSAPMemory sm=map.get(script);
					if(sm==null) {
						sm=new SRSAPMemory();
						sm.name=script;
						sm.job=report;
						map.put(script,sm);
					}
					
					SRSAPMemory smu=umap.get(account);
					if(smu==null) {
						smu=new SRSAPMemory();
						smu.name=account;
						umap.put(account,smu);
					}					
					
					// Every row is added to both its script total and its account total, so the
					// two arrays sum to the same steps, total and ext.
					long max=table.getLong("MAXBYTES");
					long steps=table.getLong("COUNTER");
					long total=table.getLong("MEMSUM");
					long ext=table.getLong("USEDBYTES");
					
					sm.steps+=steps;
					sm.total+=total;
					sm.ext+=ext;
					
					smu.steps+=steps;
					smu.total+=total;
					smu.ext+=ext;
					
					// max keeps the largest MAXBYTES seen for the key rather than a sum; rows with
					// 2048 and 4096 leave max at 4096.
					if(sm.max<max) sm.max=max;
					if(smu.max<max) smu.max=max;
				}
				
				Iterator<SRSAPMemory> mit=map.values().iterator();
				while(mit.hasNext()) {
					SRSAPMemory sm=mit.next();
					
					SRJsonNode mem=new SRJsonNode();
					mem.add("name",sm.name);
					mem.add("ext",sm.ext);
					// Averages divide the summed MEMSUM and USEDBYTES by the summed COUNTER: a
					// total of 6000 over 3 steps gives avgtot 2000.
					mem.add("avgtot",(sm.total/sm.steps));
					mem.add("avgext",(sm.ext/sm.steps));
					mem.add("max",sm.max);
					mem.add("job",sm.job);
					mem.add("stp",sm.steps);
										
					arrt.addToArray(mem);
				}
				
				// Reuses the iterator variable for the per-account map; account entries carry no
				// job key.
				mit=umap.values().iterator();
				while(mit.hasNext()) {
					SRSAPMemory sm=mit.next();
					
					SRJsonNode mem=new SRJsonNode();
					mem.add("name",sm.name);
					mem.add("ext",sm.ext);
					mem.add("avgtot",(sm.total/sm.steps));
					mem.add("avgext",(sm.ext/sm.steps));
					mem.add("max",sm.max);
					mem.add("stp",sm.steps);
										
					arrut.addToArray(mem);
				}				
				
				return request.sendHttpResponse(json.toString());
			}
		}).param("COMPONENT",component).param("PERIODSTRT",start).param("PERIODTYPE",period).enableTables("MEMORY")); 
		
		return JsonUtils.error("RFC Error");
	}		
}
