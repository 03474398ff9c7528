/*
 * Builds a JSON report of the jobs in srj_jobs that fall inside a time window. getReport runs
 * three independent queries and puts each result set into its own array: rows with status 'A' into
 * cancelledjobs, the ten longest by duration into topdurations, and rows with alerttype 4 into
 * overlapped. Each row is written as an object with short keys, and the key set is the same in all
 * three arrays.
 */
package com.beldelia.server.api.sap.report;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.server.Manager;

public class SAPReport {

	private Manager manager;

	public SAPReport(Manager manager)
	{
		this.manager=manager;

	}



	/**
	 * A job is included only if its scheduled time is at least from and its end is at most to;
	 * with from=100 and to=200, a job scheduled at 150 that ended at 210 is excluded.
	 */
	public String getReport(long id, long from, long to)
	{
		QueryResult rs=manager.dbJobs.select("select sid,hid,iid,jid,scode,inr,name,period,duration,delay,scheduled,started,end,periodic,user,status,host "
										+" from srj_jobs where scheduled>=? and end<=? and status='A'",from,to);

		SRJson json=new SRJson();
		SRJsonNode cancelled=json.addArray("cancelledjobs");

		while(rs.next()){
			// Keys map as hst=host, scd=scode, nam=name, sch=scheduled, str=started, per=periodic
			// (read as a byte), usr=user and dur=duration; sid, inr and end keep their column
			// names.
			SRJsonNode node=new SRJsonNode();
			node.add("sid", rs.getLong("sid"));
			node.add("hst", rs.getString("host"));
			node.add("inr", rs.getString("inr"));
			node.add("scd", rs.getString("scode"));
			node.add("nam", rs.getString("name"));
			node.add("sch", rs.getLong("scheduled"));
			node.add("str", rs.getLong("started"));
			node.add("end", rs.getLong("end"));
			node.add("per", rs.getByte("periodic"));
			node.add("usr", rs.getString("user"));
			node.add("dur", rs.getLong("duration"));
			cancelled.addToArray(node);
		}

		// No status filter applies here, so rows of any status can appear, and the same job can
		// also appear in the other two arrays.
		rs=manager.dbJobs.select("select sid,hid,iid,jid,scode,inr,name,period,duration,delay,scheduled,started,end,periodic,user,status,host "
										+" from srj_jobs where scheduled>=? and end<=? order by duration desc limit 10",from,to);
		SRJsonNode durations=json.addArray("topdurations");
		while(rs.next()){
			SRJsonNode node=new SRJsonNode();
			node.add("sid", rs.getLong("sid"));
			node.add("hst", rs.getString("host"));
			node.add("inr", rs.getString("inr"));
			node.add("scd", rs.getString("scode"));
			node.add("nam", rs.getString("name"));
			node.add("sch", rs.getLong("scheduled"));
			node.add("str", rs.getLong("started"));
			node.add("end", rs.getLong("end"));
			node.add("per", rs.getByte("periodic"));
			node.add("usr", rs.getString("user"));
			node.add("dur", rs.getLong("duration"));
			durations.addToArray(node);
		}

		rs=manager.dbJobs.select("select sid,hid,iid,jid,scode,inr,name,period,duration,delay,scheduled,started,end,periodic,user,status,host "
										+" from srj_jobs where (scheduled>=? and end<=?) and alerttype=4",from,to);
		SRJsonNode overlaps=json.addArray("overlapped");
		while(rs.next()){
			SRJsonNode node=new SRJsonNode();
			node.add("sid", rs.getLong("sid"));
			node.add("hst", rs.getString("host"));
			node.add("inr", rs.getString("inr"));
			node.add("scd", rs.getString("scode"));
			node.add("nam", rs.getString("name"));
			node.add("sch", rs.getLong("scheduled"));
			node.add("str", rs.getLong("started"));
			node.add("end", rs.getLong("end"));
			node.add("per", rs.getByte("periodic"));
			node.add("usr", rs.getString("user"));
			node.add("dur", rs.getLong("duration"));
			overlaps.addToArray(node);
		}


		// If a query returns no rows, its array is still present but empty.
		return json.toString();
	}
}
