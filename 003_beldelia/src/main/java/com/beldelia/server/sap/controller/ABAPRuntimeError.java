/*
 * Holds one runtime-error row: its day as a yyyyMMdd number, error id, dump count and source.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.utils.SAPTime;

public class ABAPRuntimeError {
	
	public long date = 0;
	public String errorid = "";
	public int SID = 0;
	public SAPTime st;
	public String from = "";
	public long total = 0;
}
