/*
 * Holds the monitoring state of one destination: which checks to run (ping, logon), when each last
 * ran, its result, status text, latency and first error time, plus flags requesting an immediate
 * check. pingError and logonError mark a failed check and return the object for chaining; the
 * volatile fields are shared across threads.
 */
package com.beldelia.common.sap.rfc;

//Holds data about SAP Destination 
public class SAPRFCDestination{	
	public String name;
	public String target="";
	public String type="";
	public String hash="";
	public String description ="";
	
	public boolean checkPing = false;
	public boolean checkLogon = false;
	public volatile boolean createAlert=false;
	public volatile boolean isSAP = true;
	public volatile long lastPing =0;
	public volatile long lastLogon =0;
	public volatile long updated=0;
	
	public volatile boolean pingSuccess = false;
	public volatile boolean logonSuccess = false;
	public volatile String pingStatus = "";
	public volatile String logonStatus="";
	public volatile byte pingAlertType=0;
	public volatile byte logoAlertType=0;
	public volatile long lastPingErrorTime = 0;
	public volatile long lastLogonErrorTime = 0;
	public volatile long pingLatency = 0;
	public volatile long logonLatency = 0;

	public volatile boolean immediatePing = false;
	public volatile boolean immediateLogon = false;
	
	public SAPRFCDestination(String type,String name) {
		this.type=type;
		this.name=name;
	}
	
	public SAPRFCDestination pingError(String e) {
		pingStatus=e;
		pingSuccess=false;
		return this;
	}
	
	public SAPRFCDestination logonError(String e) {
		logonStatus=e;
		logonSuccess=false;
		return this;
	}
}
