/*
 * Holds one user's attributes and interprets the single-letter user type. typeName matches exact
 * case, while serviceOrDialog ignores case: a type of "a" gives the name "a" yet still counts as
 * dialog.
 */
package com.beldelia.common.sap.rfc;

public class SAPUser {
	public String name = "";
	public String owner = "";
	public String lastLogin = "";
	public String lastLoginTime = "";
	public String created = "";
	public long inactiveDays = 0;
	public String type = "";
	public String licenseType = "";
	public String licenseTypeName = "";
	public String cls = "";	
	public boolean sapAll = false;
	public boolean sapNew = false;
	public boolean locked = false;
	public String lockDate = "";
	public String lockReason = "";
	public boolean valid = true;
	public String validTo = "";
	public String validFrom = "";
	public String passwordCreationDate = "";
	public long lastLoginLong=0;
	public long createdLong=0;
	
	public SAPUser() {		
	}
	
	public String typeName() {
		switch(this.type) {
			case "A": return "Dialog";
			case "S": return "Service";
			case "B": return "System";
			case "L": return "Reference";
			case "C": return "Communication";
			// Unknown codes, including "", are returned unchanged rather than mapped to a label.
			default: return this.type;
		}
	}
	
	public boolean serviceOrDialog() {
		return this.type.equalsIgnoreCase("A") || this.type.equalsIgnoreCase("S");
	}
}
