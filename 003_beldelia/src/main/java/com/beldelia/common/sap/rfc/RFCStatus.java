/*
 * Byte constants for status values, NONE through WARNING, numbered zero to four.
 */
package com.beldelia.common.sap.rfc;

public class RFCStatus {
	public static final byte NONE = 0, INITED = 1, SUCCESS = 2, FAIL = 3, WARNING = 4;
}
