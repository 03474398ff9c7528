/*
 * Holds a monitor name and set name; key() joins them with no separator, so name "ab" with set "c"
 * gives the same key as "a" with "bc".
 */
package com.beldelia.server.sap.ccms;

public class ST06Monitor {
	
	public String name="";
	public String setName = "";
	
	public ST06Monitor(){}
	
	public ST06Monitor(String name, String setName) {
		this.name = name;
		this.setName = setName;
	}
	
	public String key() {
		return name+setName;
	}

}
