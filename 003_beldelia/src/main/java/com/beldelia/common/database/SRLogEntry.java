package com.beldelia.common.database;

/**
 * One row of srl_logs in data/logs.db as the viewer shows it. type 0 is info, 1 is error; time is
 * the tm column in epoch milliseconds; id is the ROWID.
 */
public class SRLogEntry {

	public long id;
	public byte type;
	public long time;
	public String message = "";

	public SRLogEntry() {
	}

	public SRLogEntry(byte type, long time, String message) {
		this.type = type;
		this.time = time;
		this.message = message;
	}
}
