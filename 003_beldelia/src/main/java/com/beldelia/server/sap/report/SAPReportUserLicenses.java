/*
 * Builds a pie chart of SAP users per license type. It asks the user checker to refresh its
 * license list and waits for the callback. It then counts users by licenseTypeName and puts the
 * chart under "chart" for getItem. Blank and "-" types are counted but not drawn.
 */
package com.beldelia.server.sap.report;

import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.pdf.PDFChartPie;
import com.beldelia.common.sap.rfc.SAPUser;
import com.beldelia.common.utils.CallResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SAPReportUserLicenses implements SAPReportFrame {
	
	private SAPReportCreator		src;
	private String					key				= "userlicenses";
	public HashMap<String,Object>	items			= new HashMap<>();
	private SAPReportTranslator		T;
	
	public SAPReportUserLicenses(SAPReportCreator src) {
		this.src= src;
		this.T	= src.translator();
	}
	
	public void load() {
		this.src.progress(key,"Getting data...",0.0);
		// The result arrives through the listener; loaded runs when the check completes.
		src.rfc.userChecker().userLicenses.checkList(new CallListener() {	public boolean completed(CallResult result) {
			return loaded(result);
			}});
	}
	
	private boolean loaded(CallResult result) {
		if (result.error) return this.src.error(key,result.message);
		// Reads the user list that the checker holds after the check, not data carried in the
		// callback result.
		ArrayList<SAPUser> list=src.rfc.userChecker().userLicenses.users();
		this.src.progress(key,"Parsing data",10.0);
		HashMap<String, Integer> map = new HashMap<>();
		for (SAPUser u:list) {
			String type=u.licenseTypeName;
			// Each user adds one to the count for their type; a type not seen yet starts at 0.
			int count=map.getOrDefault(type, 0);
			count++;
			map.put(type, count);
		}
		
		PDFChartPie chart=new PDFChartPie(10,400,400,T.t("User license types in SAP system"));
		
		for (Map.Entry<String, Integer> e:map.entrySet()) {
			String id=e.getKey();
			// Blank or "-" license types are skipped, so users without a real type do not get a
			// slice.
			if (id.isBlank() || id.equals("-")) continue;
			chart.add(id,e.getValue());
			
		}
		
		items.put("chart",chart);
		this.src.progress(key,"Chart created",50.0,(byte)50);
		// Progress is reported at 50 before check is called, just as in the other report frames.
		src.check();
		return true;
	}
	
	public Object getItem	(String k) {	
		return items.get(k);			}
	public String key		() {
		return key;						}

}
