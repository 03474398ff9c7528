package com.beldelia.common.sap.rfc;

import com.beldelia.common.utils.Utils;

/**
 * SAP Job representation
 */
public class SAPJob {
	public int          sid      = 0;
	public long         duration;
	public long         scheduled;
	public long 		start;
	public long         end;
	public int          enddate;
	/** Calculated delay from scheduled for job to start */
	public long         delay;
	public long         startEpoch;
	public long         scheduledEpoch;
	public long         endEpoch;
	public long         period = 0;
	public String       name;
	/** User that executes job */
	public String       user;
	public String       statusStr;
	public String       host;
	public String       program;
	public String        id = "";
	private long         hash = 0;
	public byte         status;
	public byte 		overlapped = 0;
	public volatile boolean periodic = false;
	public static byte STATUS_UNKNOWN = 0, 
					 STATUS_SCHEDULED = 1, 
					 STATUS_RELEASED = 2, 
					 STATUS_READY = 3, 
					 STATUS_ACTIVE = 4, 
					 STATUS_RUNNING = 5, 
					 STATUS_FINISHED = 6, 
					 STATUS_CANCELLED = 7;
	
	public SAPJob(int sid){
		this.sid = sid;
	}
	
	/**
	 * The stored hash is returned only when it is positive. Otherwise the value is recomputed on
	 * every call from the fields, with nulls concatenated as "null", so changing any of them
	 * changes the result.
	 */
	public long hash(){
		if(hash>0)return hash;
		return Utils.longHash(sid + user + name + scheduled + id + program + host);
	}
	
	public void setStatus(String statusTxt){
		this.statusStr = statusTxt;
		byte result = STATUS_UNKNOWN;
		// A null statusTxt throws NullPointerException in a String switch. Letters not listed
		// leave STATUS_UNKNOWN.
		switch(statusTxt){
		case "R":result = STATUS_RUNNING;break;
		case "Z":result = STATUS_ACTIVE;break;
		case "F":result = STATUS_FINISHED;break;
		case "A":result = STATUS_CANCELLED;break;
		case "P":result = STATUS_SCHEDULED;break;
		case "S":result = STATUS_RELEASED;break;
		case "Y":result = STATUS_READY;break;
		}
		this.status = result;
	}
	
	public boolean cancelled(){
		return status==STATUS_CANCELLED;
	}
	
	public boolean finished(){
		return status==STATUS_FINISHED;
	}
	
	public boolean running(){
		// Both "R" and "Z" count as running.
		return status==STATUS_RUNNING || status==STATUS_ACTIVE;
	}

	/**
	 * Duration is taken as endTime - startTime if endTime>startTime, else it is assumed that job is running and does not have duration
	 */
	public void calculateDuration(){
		// A start below 1 means the job has not started. The epoch fields are left as they were.
		if(start<1){
			duration = 0;
			delay    = 0;
			return;
		}
		// The numeric SAP timestamps are passed as digit strings.
		startEpoch     = Utils.sapTimeEpoch(start+"");
		scheduledEpoch = Utils.sapTimeEpoch(scheduled+"");
		endEpoch       = Utils.sapTimeEpoch(end+"");
		// The epochs are milliseconds; delay and duration are seconds.
		// delay can be negative if the start is before the scheduled time.
		delay          = (startEpoch - scheduledEpoch) / 1000;
		
		// When end is not after start, duration keeps its previous value.
		if(end > start){
			duration = (endEpoch - startEpoch) / 1000;  
		}
	}
	
	@Override
	public String toString(){
		return name + " Status:" + status + " Duration:" + duration + " Scheduled:" + scheduled + " Start:" + start + " End:" + end;
		
	}
}
