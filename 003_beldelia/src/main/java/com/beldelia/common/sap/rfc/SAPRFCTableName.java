/*
 * Plain data holder for a table to read; the two-argument constructor leaves fields empty, which
 * by the class rule means every column.
 */
package com.beldelia.common.sap.rfc;

/**
 * Table name with a display description and an optional comma-separated column list ("" = all
 * columns).
 */
public class SAPRFCTableName {
	public String name;
	public String description = "";
	public String fields = "";
	public SAPRFCTableName(String name, String description) {
		this.name = name;
		this.description = description;
	}
	public SAPRFCTableName(String name, String description, String fields) {
		this.name = name;
		this.description = description;
		this.fields = fields;
	}
}
