/*
 * Plain data holder whose fields default to empty text or zero, so a field left unset is never
 * null.
 */
package com.beldelia.common.sap.rfc;

/**
 * One column of a table read, as the table reading function returns it in its FIELDS table.
 */
public class SAPRFCTableField {
	public String name = "";
	public int offset = 0;
	public int length = 0;
	public String type = "";
	public String description = "";
}
