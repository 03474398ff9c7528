/*
 * Builds a PDF table of users who hold the SAP_ALL or SAP_NEW profile. load queues an asynchronous
 * RFC read of UST04 filtered to those two profiles. When the request completes, loaded merges the
 * rows into a copy of the users the report creator has already loaded, keeps only flagged users,
 * sorts them by name and renders at most maxRows rows. The table is stored in items under "table",
 * where getItem finds it. Request failures and exceptions thrown while parsing are reported
 * through src.error under this frame's key.
 */
package com.beldelia.server.sap.report;

import com.beldelia.common.pdf.PDFTable;
import com.beldelia.common.pdf.PDFTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.sap.rfc.SAPUser;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

public class SAPReportAdminUsers implements SAPReportFrame{
	private SAPReportCreator src;
	/**
	 * Identifies this frame in every progress and error call.
	 */
	private String key="userswithadminprofiles";
	public HashMap<String,Object>items=new HashMap<String,Object>();
	private SAPReportTranslator T;
	/**
	 * Caps the printed rows only; the footer still shows the full number of admin users.
	 */
	private int maxRows=100;
	
	public SAPReportAdminUsers(SAPReportCreator src) {
		this.src=src;
		this.T=src.translator();
	}
	
	@Override
	public void load() {
		//get SAP_ALL and SAP_NEW users
		src.progress(key, "Getting data...", 0.0);
		
		
		SAPRFCTableReader tr=new SAPRFCTableReader(src.rfc.connector());
		tr.table(SAPRFCTables.UST04).filter("PROFILE IN ('SAP_ALL','SAP_NEW')");
		// The listener runs when the RFC request finishes, so the table exists only after that.
		// Any exception inside loaded becomes an error report, and the listener returns
		// src.error's result instead of throwing.
		src.rfc.addRequest(new RFCRequest(tr, new RFCRequestListener() {
			
			@Override
			public boolean completed(RFCRequest request) {
				try{
					return loaded(request);
				}catch (Exception e) {
					return src.error(key, e.getMessage());
				}
				
			}
		}));
		
		
	}
	
	private boolean loaded(RFCRequest request) {
		
		// A failed request returns here before anything is stored, so getItem("table") then
		// returns null.
		if (request.error)
			return src.error(key, request.errorText);
		
		SAPRFCTableReader tr=request.tableReader;
		HashMap<String,SAPUser>users=new HashMap<String,SAPUser>();
		// Only the map is new: the SAPUser objects are the same references, so the sapAll and
		// sapNew flags set below also reach the creator's users. Users found only in UST04 are
		// added to this map alone.
		users.putAll(src.users().users); //copy already loaded users into a new map
		
		SAPRFCTableRow row;
		
		SAPSystem sys=src.rfc().instance().system();
		/*
		 * Mark SAP_ALL / SAP_NEW profiles on the users.
		 */
		while(  (row=tr.next())!=null) {
			
			String name=row.get("BNAME");
			
			// Names whitelisted for "users_with_admin_profile" are skipped before any flag is set
			// or any user is created.
			if (sys.whiteList.exist("users_with_admin_profile", name))
				continue;
			
			String profile=row.get("PROFILE");
			
			
			// A user holding both profiles comes back as two UST04 rows; the lookup by name merges
			// them into one entry with both flags set.
			SAPUser user=users.get(name);
			if (user==null) {
				user=new SAPUser();
				user.name=name;
				users.put(name, user);
			}
			if (profile.equals("SAP_ALL"))
				user.sapAll=true;
			
			if (profile.equals("SAP_NEW"))
				user.sapNew=true;
		}
		
		/*
		 * Parse only users with admin profiles
		 */
		ArrayList<SAPUser>adminUsers=new ArrayList<SAPUser>();
		for (SAPUser user:users.values()) {
			
			// Drops every user from the copied map that is flagged for neither profile.
			if (!user.sapAll && !user.sapNew )
				continue;
			
			adminUsers.add(user);
		}
		
		adminUsers.sort(new Comparator<SAPUser>() {
			
			@Override
			public int compare(SAPUser o1, SAPUser o2) {
			
				return o1.name.compareToIgnoreCase(o2.name);
			}
		});
		
		
		PDFTable table=new PDFTable();
		table.
		heading(T.t("Users with admin profile")).
		addColumnn("#", 30f, (byte)2).
		addColumnn(T.t("User"), 200f, (byte)2).
		addColumnn("SAP_ALL", 60f, (byte)2).
		addColumnn("SAP_NEW", 60f, (byte)2).
		addColumnn(T.t("User Type"), 80f, (byte)2).
		addColumnn(T.t("Invalid"), 70f, (byte)2).
		addColumnn(T.t("Locked"), 300f, (byte)2);
		
		// With 130 admin users, rows 1 to 100 are printed and the footer reports 130.
		for (int i=0;i<adminUsers.size() && i<maxRows;i++) {
			
			SAPUser user=adminUsers.get(i);
			
			String inval="";
			String locked="";
			
			// The Invalid column shows the validity end date only for users not marked valid.
			if (!user.valid)
				inval=user.validTo;
			
			if (user.locked)
				locked=user.lockDate+" "+user.lockReason;
			
			// Limits the combined lock date and reason to 50 characters.
			if (locked.length()>50)
				locked=locked.substring(0,50);
			
			PDFTableRow tableRow=new PDFTableRow();
			tableRow.add(i+1);
			tableRow.add(user.name);
			tableRow.add(user.sapAll?"X":"");
			tableRow.add(user.sapNew?"X":"");
			tableRow.add(user.typeName());
			tableRow.add(inval);
			tableRow.add(locked);
			table.addRow(tableRow);
			
		}
		table.footer(T.t("Total Rows")+" : "+adminUsers.size());
		
		items.put("table", table);
	
		src.progress(key, "Table created", 50d, (byte)50);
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
