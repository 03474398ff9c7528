package com.beldelia.server.sap.report;

/**
 * Each report section loads its own data and exposes built items by id.
 */
public interface SAPReportFrame {
	public void load();//start data load and creation (if it is necessary)
	
	public Object getItem(String id);
	public String key();
}
