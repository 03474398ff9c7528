/*
 * Holds the state of one monitored check: the ids it belongs to (host, SID, database, instance,
 * port, alert code), its latest status, message and check time, and retry counters. error, success
 * and set record an outcome and stamp lastCheck, while hash derives a key from the identifying
 * ids.
 */
package com.beldelia.server;

import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Utils;

public class SRStatus 
{
	public long hostID=0; //-- host id	
	public String hostName="";
	public String ip="";
	public String alias="";
	
	public int alertCode=0;    //AlertCode e.g. CPU, ALIVE, responsetime
	
	public long SID=0;
	public long dbID=0;

	public volatile String message="";	

	//-- unique per host, check
	public String hash="";

	public long lastCheck=0;
	
	public int port=0;

	public long instanceID=0;
	
	public volatile byte type=-1; // -- -1 unknown
	public volatile byte status=0; //-- success, error
	
	public byte availibility=0;
	public long availabilityID=0;

	//-- error details (optional)
	public volatile String errorMessage="";
	public volatile String exception="";
		
	// e.g. responsetime: 2ms
	public volatile String info=""; 

	//-- tries, max tries
	public volatile long tries=0; 	
	public byte tryLimit=0;
	
	public boolean checkAlert = true;
	
	
	public String hash()
	{
		// Recomputed on every call from the concatenated ids and cached in hash; status and
		// messages do not affect it.
		hash = Utils.hash(""+SID+hostID+dbID+alertCode+port+instanceID);
		return hash;
	}
	
	//-- error
	public boolean error(String message)
	{
		this.message=message;
		this.status=SRErrorStatus.ERROR;
		lastCheck=System.currentTimeMillis();
		
		// Returns false, success returns true, so a check can return the result of either call
		// directly.
		return false;
	}	
	
	//-- success
	public boolean success(String message)
	{
		this.message=message;
		this.status=SRErrorStatus.SUCCESS;
		lastCheck=System.currentTimeMillis();
		
		return true;
	}

	public void set(CallResult r) 
	{
		// Maps CallResult onto the two codes only; WARNING and NONE are never set here.
		status=r.error?SRErrorStatus.ERROR:SRErrorStatus.SUCCESS;
		message=r.message;
		
		lastCheck=System.currentTimeMillis();		
	}
}
