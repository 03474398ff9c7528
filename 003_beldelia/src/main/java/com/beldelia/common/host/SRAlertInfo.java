/*
 * Built in two ways: with an id for an alert that already exists, or with texts for one still to
 * be raised, while the remaining fields keep their defaults.
 */
package com.beldelia.common.host;

/**
 * Short form of an alert: its id, level and code, or a level and code with texts for an alert
 * still to be raised.
 */
public class SRAlertInfo {

	public long id = 0;
	public byte type = 0;
	public int code = 0;
	/** Group of the alert setting, e.g. "cpu" or "disk". */
	public String groupCode = "";
	public String message = "";
	public String details = "";

	public SRAlertInfo(long id, byte type, int code) {
		this.id = id;
		this.type = type;
		this.code = code;
	}

	public SRAlertInfo(byte type, int code, String message, String details) {
		this.type = type;
		this.code = code;
		// message and details are stored as given, null included.
		this.message = message;
		this.details = details;
	}
}
