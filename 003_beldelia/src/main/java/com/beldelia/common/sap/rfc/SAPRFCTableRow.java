/*
 * Holds one table row as its raw line plus a map from field name to value, filled by one of two
 * parsers: fixed offsets or "|"-separated parts matched to fields by position. Reads of a missing
 * key return "" rather than null.
 */
package com.beldelia.common.sap.rfc;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class SAPRFCTableRow {

	public String line = "";
	public HashMap<String,String> data = new HashMap<>();
	
	public String get(String key) {
		return data.getOrDefault(key, "");
	}
	
	public String getTrimmed(String key) {
		return data.getOrDefault(key, "").trim();
	}
	
	public long getLong(String key) {
		return Utils.toLong(this.get(key));
	}
	
	public int getInt(String key) {
		return Utils.toInt(this.get(key));
	}
	
	public void parse(ArrayList<SAPRFCTableField> fields) {
		
		if (this.line==null) return;
		if (this.line.isEmpty()) return;
		
		int len = this.line.length();
		for (SAPRFCTableField f: fields) {
			int end = f.offset+f.length;
			if (end >= len) end=len;
			if (f.offset>=len) {
				Debugger.print("Exceed");
				Debugger.print(this.line+" LEn:"+this.line.length()+" Offset:"+f.offset+" Len:"+f.length);
				continue;
			}
			String v = this.line.substring(f.offset, end);
			v = v.trim();
			data.put(f.name, v);
		}
	}

	public void splitByDelimeter(ArrayList<SAPRFCTableField> fields) {
		// Pattern.quote makes "|" literal rather than a regex alternation. String.split drops
		// trailing empty parts, so empty last fields stay absent, and get() returns "" for them.
		String[] parts = this.line.split(Pattern.quote("|"));
		
		int fieldCount = fields.size();
		int partsCount = parts.length;
		// Stops at the shorter of the parts and fields lists, so surplus on either side is
		// ignored; the values are not trimmed.
		for (int i=0;i < partsCount && i < fieldCount;i++) {
			data.put(fields.get(i).name, parts[i]);
		}
	}
	
	public SRJson json() {
		// HashMap iteration order is unspecified, so key order in the JSON can vary.
		Iterator it = data.entrySet().iterator();
		SRJson json = new SRJson();
		while (it.hasNext()) {
			Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
			json.add(entry.getKey(), entry.getValue());
		}
		return json;
	}
	
	public String toString() {
		return this.json().toString();
	}
}
