/*
 * Finds which SAP table-reading RFC function works on the connected system. check() first asks the
 * connector whether RFC_READ_TABLE and BBP_RFC_READ_TABLE are available. It then tries a one-row
 * read of the MANDT column of T000 with each candidate, in list order, and returns the name of the
 * first that succeeds. Failures come back as CallResult errors rather than exceptions.
 */
package com.beldelia.server.rfc;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctionName;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Utils;

import java.util.ArrayList;

public class RFCFindAvailableTableReader {

	SAPRFCConnector connector;
	private String tableName = "T000";
	
	public RFCFindAvailableTableReader(SAPRFCConnector connector) {
		this.connector = connector;
	}

	public CallResult check() {
		ArrayList<FunctionAvailability> funcs = new ArrayList<>();
		funcs.add(new FunctionAvailability("RFC_READ_TABLE"));
		funcs.add(new FunctionAvailability("BBP_RFC_READ_TABLE"));
		
		int ko = 0;
		for(FunctionAvailability f : funcs){
			f.available = connector.functionAvailable(new SAPRFCFunctionName(f.name));
			if(!f.available){
				ko++;
			}
		}
		
		// ko counts the unavailable candidates. With two candidates that are both missing, ko is
		// 2, 2>=2 holds, and no read is attempted.
		if(ko>=funcs.size()){
			return CallResult.error("No function is available for table reading");
		}
		
		for(FunctionAvailability f : funcs){
			CallResult r = read(f);
			if(!r.error){
				return CallResult.success(f.name);
			}
		}
		return CallResult.error("No function is successfully read "+this.tableName+" table");
	}
	
	
	/**
	 * fnc.read() runs first, and its error is checked before any parameter or table row is set.
	 * Any exception thrown by the connector is turned into an error result.
	 */
	private CallResult read(FunctionAvailability f){
		try {
			SAPRFCFunction fnc = connector.function(new SAPRFCFunctionName(f.name));
			fnc.read();
			if(fnc.error){
				return CallResult.error("No function - "+fnc.errorText);
			}
			
			fnc.param("QUERY_TABLE", this.tableName);
			fnc.param("DELIMITER", "|");
			// ROWCOUNT 1 together with a single FIELDS row for MANDT keeps the test read to one
			// column of one row.
			fnc.param("ROWCOUNT", "1");
			
			JCoTable table = fnc.table("FIELDS");
			table.appendRow();
			table.setValue("FIELDNAME", "MANDT");

			fnc.execute();

			if(fnc.error){
				return CallResult.error("Execute Error - "+fnc.errorText);
			}
			
		} catch (Exception e) {
			return CallResult.error(Utils.exception(e));
		}
		
		return CallResult.success();
	}
	
	class FunctionAvailability{
		public String name = "";
		public boolean available = false;
		public boolean error = false;
		public String errorString = "";
		
		public FunctionAvailability(String f) {
			this.name = f;
		}
	}
	
	
}
