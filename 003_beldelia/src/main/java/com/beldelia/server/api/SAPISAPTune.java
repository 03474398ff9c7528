/*
 * Serves tuning statistics for a system by queuing RFC function calls on the system's connected
 * RFC controller. Each handler checks the sid and the connection, then adds an RFCRequest whose
 * listener runs when the call completes and writes the reply through that request with
 * sendHttpResponse or sendError. After queuing, the handler itself returns a fixed error string.
 * The cursor-cache handler reshapes the STATISTICS table into per-row objects plus totals, while
 * the summary handler passes the whole function result through as JSON.
 */
package com.beldelia.server.api;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.WPType;
import com.beldelia.server.system.SAPSystem;

public class SAPISAPTune
{
	private RequestContainer api;

	public SAPISAPTune(RequestContainer api)
	{
		this.api = api;
	}

	public String get()
	{
		String op = api.request.getParameter("op");

		switch (op)
		{
			case "cursorcachestatistics":
				return cursorCacheStatistics();
			case "summary":
				return summary();
		}
		// The unknown op is echoed in the error text to show which value was rejected.
		return JsonUtils.error("Incorrect Operation.SAPISAPTune:" + op);
	}

	private String cursorCacheStatistics()
	{
		int sid = Web.getParameterInteger(api.request, "sid");

		SAPSystem system = api.manager.systems.get(sid);
		if (system == null)
			return JsonUtils.error("Incorrect parameter");
		// A null controller means no instance has an RFC connection, so nothing is queued.
		SAPRFCController ctrl = system.getConnectedRFC();
		if (ctrl == null)
			return JsonUtils.error("There is no RFC connection to any of SAP instance");
		ctrl.addRequest(new RFCRequest(SAPRFCFunctions.SAPTUNE_CURS_CACHE_STATISTICS, api, new RFCRequestListener()
		{
			@Override
			public boolean completed(RFCRequest r)
			{
				// The failure reply carries both errorText and debug from the RFC call.
				if (r.error)
					return r.sendError(r.errorText + " " + r.debug);

				JCoTable table = r.function.table("STATISTICS");
				if (table == null)
					return r.sendError("Cannot get table : STATISTICS");

				// sap response received
				SRJson json = new SRJson();
				SRJsonNode statistics = json.addArray("statistics");
				SRJsonNode node;				
				// Running totals over all rows of the STATISTICS table, filled in by the loop
				// below.
				long si_reqs = 0;
				long hits = 0;
				long totalcached = 0;
				long totalused = 0;
				long perwp = 0;
				
				for (int i = 0; i < table.getNumRows(); i++)
				{
					// setRow moves the table cursor, and every getInt/getLong below reads the
					// current row, so it must come first.
					table.setRow(i);

					node = new SRJsonNode();
					
					int wpit = table.getInt("WP_ITYPE");
					long sireq = table.getLong("SI_REQUEST");
					long sifound = table.getLong("SI_FOUNDS");
					// Hit ratio in percent, guarded against zero requests: 90 found of 120
					// requested gives 75.0, and 0 requested gives 0.
					double htr = sireq == 0 ? 0 : (double) sifound / sireq * 100;
					long si_inserts = table.getLong("SI_INSERTS");
					long si_deletes = table.getLong("SI_DELETES");
					// Entries in use are inserts minus deletes, e.g. 500 inserts and 120 deletes
					// give 380.
					long used = si_inserts - si_deletes;
					
					totalused += used;
					// perwp is overwritten on each row, so after the loop it holds the last row's
					// SI_MAX, while totalcached sums SI_MAX over all rows.
					perwp = table.getLong("SI_MAX");
					totalcached += perwp;
					
					si_reqs += sireq;
					hits += sifound;
					
					node.add("SI_INSERTS", si_inserts);
					node.add("SI_DELETES", si_deletes);
					
					node.add("WP_PID", table.getLong("WP_PID"));
					node.add("WRKPROCESS", table.getLong("WRKPROCESS"));					
					node.add("WPTC", WPType.code(wpit));				
					node.add("SI_MAX", perwp);
					
					node.add("SI_FOUNDS", table.getLong("SI_FOUNDS"));
					node.add("S_FOUNDS", table.getLong("S_FOUNDS"));
					node.add("S_REQUEST", table.getLong("S_REQUEST"));
					node.add("SI_REQUEST", sireq);
					node.add("S_INSERTS", table.getLong("S_INSERTS"));
					node.add("WPT", wpit);				
					node.add("USED", used);
					node.add("SI0_REQ", table.getLong("SI0_REQ"));
					node.add("S_REPARSES", table.getLong("S_REPARSES"));
					node.add("HTR", htr);
					
					statistics.addToArray(node);
				}				
				// The overall ratio uses the summed counts, which weights rows by their requests:
				// rows of 90/100 and 10/100 give 50.0.
				double total_htr = si_reqs == 0 ? 0 : (double) hits / si_reqs * 100;				
				json.add("totalhits", hits);
				json.add("totalrequests", si_reqs);
				json.add("totalhitratio", total_htr);
				json.add("availabletotal", totalcached);
				json.add("perwp", perwp);
				json.add("used", totalused);
				return r.sendHttpResponse(json.toString());
			}
		}));
		return JsonUtils.error("Cannot get SAPTUNE_CURS_CACHE_STATISTICS");
	}
	private String summary()
	{
		int sid = Web.getParameterInteger(api.request, "sid");

		SAPSystem system = api.manager.systems.get(sid);
		if (system == null) return JsonUtils.error("Incorrect parameter");
		
		SAPRFCController ctrl = system.getConnectedRFC();
		if (ctrl == null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
		
		// BUFFER_STATISTIC is enabled on the request before it is queued, and on success the
		// listener sends the whole function as JSON.
		ctrl.addRequest(new RFCRequest(SAPRFCFunctions.SAPTUNE_GET_SUMMARY_STATISTIC, api, new RFCRequestListener()
		{
			@Override
			public boolean completed(RFCRequest r)
			{
				if (r.error)
				{
					// An RFC failure is wrapped as a JSON error prefixed "RFCE:" and sent through
					// sendHttpResponse.
					return r.sendHttpResponse(JsonUtils.error("RFCE:" + r.errorText + " " + r.debug));
				}
				return r.sendHttpResponse(r.function.json());
			}
		}).enableTables("BUFFER_STATISTIC"));
		
		
		return JsonUtils.error("Cannot get ST02 info");
	}
}
