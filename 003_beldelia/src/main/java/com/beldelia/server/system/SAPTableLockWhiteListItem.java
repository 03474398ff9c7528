/*
 * One whitelist entry whose key joins sid, gname, garg and gtarg with underscores.
 */
package com.beldelia.server.system;

public class SAPTableLockWhiteListItem
{
	public long sid=0;
	public String gname="";
	public String garg="";
	public String gtarg="";
	
	private String hash="";

	public SAPTableLockWhiteListItem(long sid)
	{
		this.sid=sid;
	}

	/**
	 * Cached on the first call, so later field changes do not change it; sid 5, gname A, blank
	 * garg and gtarg B give "5_A__B".
	 */
	public String hash()
	{
		if (!hash.isBlank())
			return hash;

		return hash=this.sid+"_"+gname+"_"+garg+"_"+gtarg;
	}

}
