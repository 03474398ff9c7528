/*
 * Reads rows of one table through the function named by the connector's tableFunction, using JCo,
 * and hands them out as parsed rows or as JSON. Callers first chain the fluent setters (table,
 * fields, filters, maxRows, smallData), then call read(), which fills the fields metadata and the
 * rows table, then walk the rows with next() or json(). Any failure sets error and errorText
 * instead of throwing, and queues one log record through the system's RFC log manager. Rows are
 * read with a cursor that next() moves forward and reset() rewinds.
 */
package com.beldelia.common.sap.rfc;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;

public class SAPRFCTableReader {
	
	SAPRFCConnector connector;
	private String tableName;
	/**
	 * A value of zero or below sends no ROWCOUNT at all, so only the default limit of 100 or a
	 * positive value caps the result.
	 */
	private int maxRows=100; 
	private String[] queryFields;
	private String[] additionalFields;	
	/**
	 * Each entry becomes its own OPTIONS row, in insertion order, so conditions and connectors
	 * such as " AND " are stored as separate entries.
	 */
	private ArrayList<String> filters = new ArrayList<>();
	public boolean error = false; 
	public boolean log = true; 
	public String errorText = "";
	JCoTable rows;
	public ArrayList<SAPRFCTableField> fields = new ArrayList<>();
	/**
	 * -1 means "before the first row"; next() increments before reading, so its first call lands
	 * on row 0.
	 */
	private int rowIndex=-1;
	/**
	 * Chooses between the ET_DATA export table with column LINE (true) and the DATA table with
	 * column WA (false); read() may switch it to false for good.
	 */
	public boolean etData = true;	
	/**
	 * Taken at construction, so the duration that saveLog writes covers the reader's whole life,
	 * not only read().
	 */
	private long created = 0;
	
	public SAPRFCTableReader(SAPRFCConnector connector) {
		this.connector = connector;
		created = System.currentTimeMillis();
	}

	public SAPRFCTableReader table(SAPRFCTableName tableName) {
		this.tableName = tableName.name;
		return this;
	}
	
	public SAPRFCTableReader maxRows(int maxRows) {
		this.maxRows = maxRows;
		return this;
	}	
	
	public SAPRFCTableReader smallData() {
		this.etData = false;
		return this;
	}	
	
	public SAPRFCTableReader fields(String[] queryFields) {		
		this.queryFields = queryFields;
		return this;
	}
	
	public SAPRFCTableReader additionalFields(String[] additionalFields) {		
		this.additionalFields = additionalFields;
		return this;
	}
	
	public SAPRFCTableReader filter(String filter) {
		filters.add(filter);
		return this;
	}
	
	/**
	 * Joins the entries with no separator, which is why dateFilter adds its connectors with spaces
	 * around them.
	 */
	public String getFilter() {
		String r = "";
		for (String t: filters) r+=t;
		return r;
	}
	
	private SAPRFCTableReader error(String error) {
		this.error = true;
		this.errorText = error;
		this.saveLog();
		return this;
	}
	
	/**
	 * Writes nothing unless both log and error are set, and gives up quietly if the instance,
	 * system or host is missing or anything throws. Because error() is its only caller, the status
	 * it writes is 3 in practice.
	 */
	private void saveLog() {
		if (!this.log) return;
		if (!this.error) return;
		
		try {					
			Instance instance = this.connector.instance();
			if (instance==null) return;		
			
			SAPSystem system = instance.system();
			if (system == null) return; 

			Host host = instance.host();
			if (host==null) return;		
			
			String qry = "insert into srsap_rfc_logs(sid,iid,hid,scode,inr,fnc,status,statustext,params,tbl,tm,tmf,duration)"+
					" values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			long tm = System.currentTimeMillis(); 
			long dur = tm-this.created;
			// status 3 = failed, 2 = success
			int snum = (this.error)?3:2;
			String est = (this.error)?errorText:"";
			String params = "QUERY_TABLE:"+this.tableName;
			
			SRQuery q = new SRQuery(qry, system.id,instance.id,host.id,system.getCode(),instance.nr, "RFC_READ_TABLE",(byte)snum,est,
					params,this.tableName,tm,Utils.date(),dur);
			system.manager().dbRFCLog.queue(q);
		} catch (Exception e) {};		
	}
	
	/**
	 * Clears any earlier error, fills the import parameters, the FIELDS and OPTIONS tables,
	 * executes against the connector's destination, then keeps the returned field layout and row
	 * table.
	 */
	public SAPRFCTableReader read() {
		
		JCoDestination dst = this.connector.destination;				
		this.error = false;
		this.errorText = "";
		try {
			
			JCoFunction func = dst.getRepository().getFunction(this.connector.tableFunction); 
			func.getImportParameterList().setValue("QUERY_TABLE", this.tableName);
			func.getImportParameterList().setValue("DELIMITER", "|");
			if (maxRows>0) func.getImportParameterList().setValue("ROWCOUNT", maxRows);
			boolean parameterListContainsETData = func.getImportParameterList().getMetaData().hasField("USE_ET_DATA_4_RETURN");
			// The switch stays on the instance, so later reads and next() also use the DATA/WA
			// path.
			if (etData && !parameterListContainsETData) etData = false; 
			if (etData) func.getImportParameterList().setValue("USE_ET_DATA_4_RETURN", "X");
			
			JCoTable fieldTbl = func.getTableParameterList().getTable("FIELDS");
			JCoTable optionsTbl = func.getTableParameterList().getTable("OPTIONS");
			if (this.queryFields!=null) for (int i=0;i<this.queryFields.length;i++) {				
				fieldTbl.appendRow();
				fieldTbl.setValue("FIELDNAME", this.queryFields[i]);
			}
			
			// Additional fields are sent only on the ET_DATA path; with smallData() they are
			// dropped.
			if (etData)
				if (this.additionalFields!=null) for (int i=0;i<this.additionalFields.length;i++) {			
					fieldTbl.appendRow();
					fieldTbl.setValue("FIELDNAME", this.additionalFields[i]);
				}
					
			for (String flt: filters) {
				optionsTbl.appendRow();
				optionsTbl.setValue("TEXT", flt);
			}
			
			func.execute(dst);
			
						
			// FIELDS is read again after execute to get the OFFSET, LENGTH, TYPE and FIELDTEXT
			// columns. The order of the fields list is the order next() uses to map the delimited
			// values.
			JCoTable fieldList = func.getTableParameterList().getTable("FIELDS");
			for (int i=0;i<fieldList.getNumRows();i++) {				
				fieldList.setRow(i);
				SAPRFCTableField fld = new SAPRFCTableField();
				fld.name = fieldList.getString("FIELDNAME");
				fld.offset = fieldList.getInt("OFFSET");
				fld.length = fieldList.getInt("LENGTH");
				fld.type = fieldList.getString("TYPE");
				fld.description = fieldList.getString("FIELDTEXT");
				fields.add(fld);
			}
						
			if (etData) rows = func.getExportParameterList().getTable("ET_DATA");
			else rows = func.getTableParameterList().getTable("DATA");
			
		} catch (JCoException ex) {
			// error group 103: authentication failure
			if (ex.getGroup()==103) return this.authError("TABLEREADER-EXECUTE-AUTHERROR:"+ex.getMessage());
			return this.error("TABLEREADER-EXECUTE-JCOEXCEPTION:"+ex.getMessage());
		} catch (Exception ex) {
			return this.error(Utils.exception(ex));
		}
		
		return this;
	}
	
	private SAPRFCTableReader authError(String error) {
		this.connector.authError(error);
		return this.error(error);
	}
	
	public void reset() {
		this.rowIndex = -1;
	}
	
	/**
	 * Both this and rowCount treat a reader that was never read, or whose read failed, as having
	 * zero rows.
	 */
	public boolean empty() {
		if (this.rows==null) return true;
		return this.rows.getNumRows()<1;
	}
	
	public int rowCount() {
		if (this.rows == null) return 0;
		return this.rows.getNumRows();
	}
	
	/**
	 * Returns null once past the last row. After that, every further call also returns null until
	 * reset() is called.
	 */
	public SAPRFCTableRow next() {
		if (this.rows==null) return null;
		
		this.rowIndex++;
		if (this.rowIndex>=this.rows.getNumRows()) return null;
		this.rows.setRow(this.rowIndex);
		SAPRFCTableRow r = new SAPRFCTableRow();
		if (etData) { 
			r.line = this.rows.getString("LINE");			
			r.splitByDelimeter(this.fields);

		} else {  		
			r.line = this.rows.getString("WA");
			r.splitByDelimeter(this.fields);
		}

		return r;
	}
	
	/**
	 * Each call starts with " AND ", so at least one filter must come before it. Start is
	 * exclusive and end inclusive: for days D1 < D2 it builds (day = D1 AND time > T1) OR (D1 <
	 * day < D2) OR (day = D2 AND time <= T2). On the same day it builds one bracket with both time
	 * bounds.
	 */
	public void dateFilter(String dayField,String timeField,SAPTime startTime,SAPTime endTime) {
		if (startTime.day().equals(endTime.day())) {
			this.filter(" AND ");
			this.filter("( "+dayField+" = '"+startTime.day()+"'"+ ""
					+ " AND "+timeField+" > '"+startTime.time()+"'"+
					" AND "+timeField+" <= '"+endTime.time()+"' )");
		} else {
			this.filter(" AND ");
			this.filter("( ( "+dayField+" = '"+startTime.day()+"'"+ ""
					+ " AND "+timeField+" > '"+startTime.time()+"' )");
			
            this.filter(" OR ");
            
			this.filter("( "+dayField+" > '"+startTime.day()+"'"+ 
					 " AND "+dayField+" < '"+endTime.day()+"' )");

            this.filter(" OR ");
			
			this.filter("( "+dayField+" = '"+endTime.day()+"'"+ ""
			+" AND "+timeField+" <= '"+endTime.time()+"' ) )");
		}
	}
	
	/**
	 * Columns are always listed, even when no rows were read. Each row is an array in field order,
	 * and a missing value becomes "".
	 */
	public String json() {
	
		
		SRJson json = new SRJson();
		
		if (this.error) return JsonUtils.error(this.errorText);		
		json.add("table",this.tableName);		
		
		SRJsonNode rowsj = json.addArray("rows");		
		SRJsonNode fldsj = json.addArray("columns");		
		
		for (SAPRFCTableField fld: this.fields) {
			SRJsonNode fldj = new SRJsonNode();
			fldj.add("name",fld.name);
			fldj.add("type",fld.type);
			fldj.add("description",fld.description);
			fldsj.addToArray(fldj);
		}

		if (this.rows == null) return json.toString(); 
				
		
		// Starts from the current cursor position and leaves the cursor at the end, so earlier
		// next() calls shorten the output and a second json() needs reset() first.
		SAPRFCTableRow row = this.next();		
		while(row!=null) {
			SRJsonNode rowj = new SRJsonNode();
			rowj.asArray();
			for (SAPRFCTableField fld: this.fields) {
				String s = row.get(fld.name);
				rowj.addToArray(new SRJsonNode(s));
			}
			
			rowsj.addToArray(rowj);
			row = this.next();
		}
		
		return json.toString();
	}
	
}
