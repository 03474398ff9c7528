/*
 * Wraps one JCo remote function call against the SAP destination held by the connector. read()
 * loads the function from the destination repository, param() and importTableParams() fill import
 * values, and execute() runs the call. The export and table accessors and the JSON builders then
 * read the results. Every failure sets the shared error flag, adds to errorText and, when log is
 * on, queues a database upsert. Once error is set, param, importTableParams and execute do
 * nothing, and parameters are quietly ignored until read() has loaded the function.
 */
package com.beldelia.common.sap.rfc;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.system.SAPSystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class SAPRFCFunction {
	private String name;
	SAPRFCConnector connector;
	/**
	 * Set only by error() and never cleared here; while true, param, importTableParams and execute
	 * return at once.
	 */
	public boolean error = false;
	/**
	 * When false, saveError skips the database write, but error and errorText are still updated.
	 */
	public boolean log=true;
	public String errorText = "";
	private JCoFunction function;
	/**
	 * Used by getFieldValue to format top-level DATE export fields; TIME fields use timeFormat
	 * below.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Records each parameter that was set; only saveError reads it, to build the logged params
	 * text.
	 */
	private ArrayList<RFCParameter> params = new ArrayList<RFCParameter>();
	/**
	 * When true, execute skips the connector's functionError check.
	 */
	public boolean force = false;
	/**
	 * Construction time; saveError logs the duration since this moment, which covers more than the
	 * remote call.
	 */
	private long created =0;
	public SAPRFCFunction(SAPRFCConnector connector,SAPRFCFunctionName name){
		this.created = System.currentTimeMillis();
		this.connector = connector;
		this.name = name.name;
	}
	/**
	 * Checks only the import list metadata, so a dotted key such as "S.F" is looked up as one
	 * whole name, not as a field in a structure.
	 */
	public boolean paramExist(String key){
		if(error){
			return false;
		}
		if(function == null ){
			return false;
		}
		if(function.getImportParameterList() == null) return false;
        return function.getImportParameterList().getMetaData().hasField(key);
	}
    /**
     * For a key "HEADER.DATE", HEADER is the structure and DATE the field; for "A.B.C", only field
     * B in structure A is set. A missing list, structure or field returns without error. Only an
     * exception, such as a failed value conversion, reports the function to the connector and sets
     * error.
     */
    public SAPRFCFunction param(String key,Object value){
		if(key == null ){
			return this;
		}
		if(error){
			return this;
		}
		if(function == null ){
			return this;
		}
		// "STRUCTURE.FIELD" addresses a field inside an import structure
		String[] s = key.split("\\.");
    	String structureName = "";
    	String fieldName = key;
    	if(s.length > 1){
    		structureName = s[0];
    		fieldName = s[1];
    	}
		Object oValue = null;
    	try{
			JCoParameterList im = function.getImportParameterList();
			if(im == null) return this;
			JCoField val;
			if(!structureName.isBlank()){
				JCoStructure structure = im.getStructure(structureName);
				if(structure == null){
					return this;
				}
				val = structure.getField(fieldName);
        	}else{
				val = im.getField(fieldName);
        	}
			if(val == null){
				return this;
			}
			val.setValue(value);
			// Stores only the field name, so the structure name is absent from the logged params.
			params.add(new RFCParameter(fieldName,value));
    	}catch(Exception e){
			String msg ="Import parameter error:"+e.getMessage();
			connector.functionNotAvailable(name,msg);
			return this.error(msg);
    	}
		return this;
    }
	/**
	 * Appends one row per entry to the import table named by params.tableName, setting SIGN,
	 * OPTION and LOW. Rows are only appended, so a second call adds to rows already there.
	 */
	public SAPRFCFunction importTableParams(RFCImportTableParameters params){
		if(error){
			return this;
		}
		if(function == null ){
			return this;
		}
		if(params.isEmpty()){
			return this;
		}
		JCoParameterList im = function.getImportParameterList();
		if(im == null) return this;
		JCoTable parameterTable = im.getTable(params.tableName);
		if(parameterTable == null) return this;
		for(RFCParameter entry :params.params){
			 parameterTable.appendRow();
			 parameterTable.setValue("SIGN", entry.sign);
			 parameterTable.setValue("OPTION", entry.option);
			 parameterTable.setValue("LOW", entry.low);
			this.params.add(new RFCParameter(params.tableName,entry.sign,entry.option,entry.low));
		}
		return this;
	}
	/**
	 * Must run once, before param or execute: if the function is already loaded, this records the
	 * error "Cannot create function". A null from the repository notifies the connector and sets
	 * error.
	 */
	public SAPRFCFunction read() {
		if(function != null) {
			return error("Cannot create function");
		}
		try {
			function = connector.destination.getRepository().getFunction(name);
			if(function != null) {
				return this;
			}
			String msg = "No such function:"+name;
			connector.functionNotAvailable(name,msg);
			return error(msg);
		}catch(Exception e) {
			return error("READERROR:"+e.getMessage());
		}
	}
	/**
	 * If read() never loaded the function, function.execute throws a NullPointerException, which
	 * the last catch turns into an EXECUTEERROR error.
	 */
	public SAPRFCFunction execute() {
		if(error) return this;
		if(!force) {
			String avResult = connector.functionError(name);
			if(!avResult.isBlank()) {
				return error("SAPRFCFunction.execute Function Execution is aborted - "+avResult);
			}
		}
		try {
			function.execute(connector.destination);
		}catch(JCoException e) {
			int errorgroup = e.getGroup();
			// JCo error group 103 goes to authError, which also notifies the connector; every
			// other JCo group becomes a plain error.
			if(errorgroup == 103) {
				return authError("EXECUTE-AUTHERROR:"+e.getMessage());
			}else {
				return error("EXECUTE-JCOEXCEPTION:"+e.getMessage());
			}
		}catch(Exception e) {
			return error("EXECUTEERROR:"+e.getMessage());
		}
		return this;
	}
	/**
	 * errorText grows with each call, one line per failure with the system code and function name
	 * appended. Each call saves the whole accumulated text.
	 */
	private SAPRFCFunction error(String text) {
		text+=" -- "+connector.scode()+" - "+name;
		error = true;
		errorText += text+"\n";
		saveError();
		return this;
	}
	private SAPRFCFunction authError(String text) {
		connector.authError(text);
		return error(text);
	}
	/**
	 * Returns early, without a record, if the instance, system or host is missing. Any exception
	 * is swallowed. Because it returns when error is false, status is always 3 here.
	 */
	private void saveError() {
		if(!log) return;
		if(!error) return;
		try {
			Instance inst = connector.instance();
			if(inst == null) return;
			SAPSystem system = inst.system();
			if(system == null) return;
			Host host = inst.host();
			if(host == null) return;
			long tm = System.currentTimeMillis();
			long duration =tm-created;
			int status = error?3:2;
			String statustext = error?errorText:"";
			String paramtext="";
			for(RFCParameter entry : params) {
				if(entry.key == null || entry.low==null) continue;
				paramtext+=entry.key+" - ";
				if(entry.option != null) {
					paramtext+="  "+entry.option+" - ";
				}
				if(entry.sign != null) {
					paramtext+=" "+entry.sign;
				}
				if(entry.low != null) {
					paramtext+=" "+entry.low.toString();
				}
				paramtext+=" | ";
			}
			// Keeps one row per (sid, fnc). The WHERE clause lets an update through only when its
			// tm is not older than the stored one.
			SRQuery q = new SRQuery("insert into srsap_rfc_errors(sid,iid,hid,scode,inr,fnc,status,statustext,params,tm,duration)"
					+ " values(?,?,?,?,?,?,?,?,?,?,?) " 
					+ " ON CONFLICT(sid, fnc)" 
					+ " DO UPDATE SET "
					+ " status     = excluded.status,"
					+ "\tstatustext = excluded.statustext,"
					+ "\tparams     = excluded.params, "
					+ "duration   = excluded.duration,"
					+ "\ttm         = excluded.tm"
					+ " WHERE excluded.tm >= srsap_rfc_errors.tm;",
					system.id,inst.id,host.id,system.getCode(),inst.nr,this.name,(byte) status,statustext,paramtext,tm,duration);
			// Queued on the manager's RFC log, not written to the database here.
			system.manager().dbRFCLog.queue(q);
		}catch(Exception e) {}
	}
	/**
	 * Returns null on any failure, including when no function is loaded or no export list exists.
	 */
	public JCoStructure structure(String name) {
		try {
			return function.getExportParameterList().getStructure(name);
		}catch(Exception e) {
			return null;
		}
	}
	public JCoTable exportTable(String name) {
		try {
			return function.getExportParameterList().getTable(name);
		}catch(Exception e) {
			return null;
		}
	}
    /**
     * Reads from the table parameter list, unlike exportTable, which reads the export list.
     */
    public JCoTable table(String name){
		try {
			return function.getTableParameterList().getTable(name);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Returns an error JSON, rather than null, when the table is missing or cannot be serialized.
	 */
	public String tableJSON(String name) {
		JCoTable table = table(name);
		if(table == null) {
			return JsonUtils.error("No table is returned from RFC call");
		}
		try {		
			return table.toJSON();
		}catch(Exception e) {
			return JsonUtils.error(e.getMessage());
		}
	}
	// Returns the export parameters as JSON
	public String exportsJSON() {
		if(function == null) return JsonUtils.error("No such function");
		if(function.getExportParameterList() == null) return JsonUtils.error("No export parameters");
		return function.getExportParameterList().toJSON();
	}
    /**
     * Serializes the import list, including any values set through param.
     */
    public String imports() {
		if(function == null) return JsonUtils.error("No such function");
		if(function.getImportParameterList() == null) return JsonUtils.error("No import parameters");
		return function.getImportParameterList().toJSON();
	}
	public String xml() {
		if(function == null)  return JsonUtils.error("No such function");
		return function.toXML();
	}
	/**
	 * Each section defaults to "{}" when its list is absent. When serialization fails, the section
	 * holds an error object, so the other sections are still returned.
	 */
	public String details() {
		if(function == null)  return JsonUtils.error("No such function");
		StringBuilder out = new StringBuilder();
		String imports = "{}";
		String exports = "{}";
		String tables = "{}";
		JCoParameterList ep = function.getExportParameterList();
		if(ep != null){
			try {
				exports = ep.toJSON();
			} catch (Exception e) {
				exports=JsonUtils.error(e.getMessage());
			}
		}
		ep = function.getTableParameterList();
		if(ep != null){
			try {
				tables = ep.toJSON();
			} catch (Exception e) {
				tables=JsonUtils.error(e.getMessage());
			}
		}
		ep = function.getImportParameterList();
		if(ep != null){
			try {
				imports = ep.toJSON();
			} catch (Exception e) {
				imports=JsonUtils.error(e.getMessage());
			}
		}
		out.append("{");
		out.append("\"success\":true");
		out.append(",\"name\":\""+name+"\"");
		out.append(",\"imports\":"+imports);
		out.append(",\"exports\":"+exports);
		out.append(",\"tables\":"+tables);
		out.append("}");
		return out.toString();
	}
	public String json() {
		return json(0);
	}
	/**
	 * Builds the full JSON with no row limit just to measure it; returns -1 when no function is
	 * loaded.
	 */
	public int responseLength() {
		if(function == null) return -1;
		String json = json(0);
		if(json == null) return -1;
		return json.length();
	}
	public String json(int maxRows) {
		if(function == null) return JsonUtils.error("No such function");
		try {
			return _json(maxRows);
		}catch(Exception e) {
			return JsonUtils.error(e.getMessage());
		}
	}
	/**
	 * Unlike details, this leaves out import parameters and formats values through
	 * getParameterListJSON.
	 */
	private String _json(int maxRows) {
		StringBuilder out = new StringBuilder();
		String exports = "{}";
		String tables = "{}";
		JCoParameterList ep = function.getExportParameterList();
		if(ep != null){
			try {
				exports=getParameterListJSON(ep,"exports",maxRows);
			} catch (Exception e) {
				exports=JsonUtils.error(e.getMessage());
			}
		}
		ep = function.getTableParameterList();
		if(ep != null){
			try {
				tables=getParameterListJSON(ep,"tables",maxRows);
			} catch (Exception e) {
				tables=JsonUtils.error(e.getMessage());
			}
		}
		out.append("{");
		out.append("\"success\":true");
		out.append(",\"name\":\""+name+"\"");
		out.append(",\"exports\":"+exports);
		out.append(",\"tables\":"+tables);
		out.append("}");
		return out.toString();
	}
	/**
	 * Adds one entry per field. A table gives one object per row, up to maxRows; a structure gives
	 * a single object of its fields; a scalar gives a one-key object. A value that fails to
	 * convert holds its escaped exception message instead of stopping the walk.
	 */
	private String getParameterListJSON(JCoParameterList ep, String name,int maxRows) {
		SRJsonNode jnode = new SRJson().addArray(name);
		Iterator<JCoField> it = ep.iterator();
		// a non-positive limit means no row limit
		if(maxRows<1) maxRows = Integer.MAX_VALUE;
		while(it.hasNext()) {
			JCoField field = it.next();
			SRJsonNode entrynode = jnode.addArray(field.getName());
			if(field.isTable()) {
				JCoTable table = field.getTable();
				if(table == null) continue;
				// With maxRows 2 and a 5-row table, only rows 0 and 1 are emitted; with maxRows 0,
				// all 5 are.
				for(int index = 0; index < table.getNumRows() && index<maxRows; index++) {
					// Moves the table cursor, so the field iterator below reads this row.
					table.setRow(index);
					JCoFieldIterator iterTable = table.getFieldIterator();
					SRJsonNode entrytablenode = new SRJsonNode();
					boolean empty = table.isEmpty();
					while(iterTable.hasNextField()) {
						JCoField field2 =iterTable.nextField();
						String val = "";
						try {
							val = empty?"":field2.getString();
						}catch(Exception e) {
							val = JsonUtils.escape(e.getMessage());
						}
						entrytablenode.add(field2.getName(), val);
					}
					entrynode.addToArray(entrytablenode);
				}
			}else if(field.isStructure()){
				JCoStructure structure = field.getStructure();
				if(structure == null) continue;
				JCoFieldIterator iterTable = structure.getFieldIterator();
				SRJsonNode entrytablenode = new SRJsonNode();
				while(iterTable.hasNextField()) {
					JCoField field2 =iterTable.nextField();
					String val = "";
					try {
						val = field2.getString();
					}catch(Exception e) {
						val = JsonUtils.escape(e.getMessage());
					}
					entrytablenode.add(field2.getName(), val);
				}
				entrynode.addToArray(entrytablenode);
			}else {
				SRJsonNode entrytablenode = new SRJsonNode();
				String val = "";
				try {
					val = field.getString();
				}catch(Exception e) {
					val = JsonUtils.escape(e.getMessage());
				}
				entrytablenode.add(field.getName(), val);
				entrynode.addToArray(entrytablenode);
			}
		}
		return jnode.toString();
	}
	/**
	 * Converts get(), which returns "" whenever the key cannot be read, through the matching Utils
	 * helper.
	 */
	public byte getByte(String key) {
		return Utils.toByte(get(key));
	}
	public int getInt(String key) {
		return Utils.toInt(get(key));
	}
	public long getLong(String key) {
		return Utils.toLong(get(key));
	}
	public double getDouble(String key) {
		return Utils.toDouble(get(key));
	}
	/**
	 * A null key throws before the try block. Structure fields go through getValue().toString(),
	 * so they skip the DATE and TIME formatting that top-level fields get in getFieldValue.
	 */
	public String get(String key){
		String[] s = key.split("\\.");
    	String structureName = "";
    	String fieldName = key;
    	if(s.length > 1){
    		structureName = s[0];
    		fieldName = s[1];
    	}
    	try{
    		if(function == null)return "";
    		JCoParameterList ep = function.getExportParameterList();
    		if(ep == null) return "";
        	if(!structureName.isBlank()){
        		JCoStructure structure = ep.getStructure(structureName);
        		if(structure == null) return "";
        		Object obj = structure.getValue(fieldName);
				if(obj == null) return "";
        		return obj.toString();
        	}
        	return getFieldValue(ep.getField(fieldName));
    	}catch(Exception e){
    		return "";
    	}
    }
	/**
	 * Chooses the format by the JCo type name; any other type falls back to the value's toString.
	 */
	private String getFieldValue(JCoField field) {
		if(field == null) return"";
		switch(field.getTypeAsString()) {
		case "DATE":
			Date date = field.getDate();
			if(date == null) return "";
			return dateFormat.format(date);
		case "TIME":
			Date time  = field.getTime();
			if(time == null) return "";
			return timeFormat.format(time);
		default:
			Object oval = field.getValue();
			if(oval == null) return "";
			return oval.toString();
		}
	}
    
    /**
     * Uses the same key rules as get(), but returns null rather than "" on every miss or failure.
     */
    public byte[] bytes(String key){
		String[] s = key.split("\\.");
    	String structureName = "";
    	String fieldName = key;
    	if(s.length > 1){
    		structureName = s[0];
    		fieldName = s[1];
    	}
    	try{
    		if(function == null)return null;
    		JCoParameterList ep = function.getExportParameterList();
    		if(ep == null) return null;
        	if(!structureName.isBlank()){
        		JCoStructure structure = ep.getStructure(structureName);
        		if(structure == null) return null;
        		return structure.getByteArray(fieldName);
        	}else{
        		return ep.getByteArray(fieldName);
        	}
    	}catch(Exception e){
    		return null;
    	}
    }
    public JCoFunction function() {
		return function;
	}
	/**
	 * Failures are only logged through Debugger; they do not set error.
	 */
	public void disableTable(String name) {
		try {
			function.getTableParameterList().setActive(name, false);
		}catch(Exception e) {
			Debugger.error(this.name+" "+e.getMessage());
		}
	}
	// Deactivates every table parameter not listed
	public SAPRFCFunction enableTables(String ... tableNames) {
		if(tableNames==null) return error("enableTables - No data");
		if(tableNames.length < 1) return error("enableTables - Table list is empty");
		if(function==null) return error("enableTables - Function is not created");
		try {
			Set<String> names= Set.of(tableNames);
			JCoParameterList parameterList = function.getTableParameterList();
			Iterator<JCoField> it = parameterList.iterator();
			while(it.hasNext()) {
				JCoField field = it.next();
				String name = field.getName();
				if(names.contains(name)) {
					continue;
				}
				parameterList.setActive(name, false);				
			}
		}catch(Exception e) {
			return error(e.getMessage());
		}
		return this;
	}
	
	
}
