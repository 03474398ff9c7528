/*
 * Tallies alerts per severity level 0 to 4; increase ignores any other level and never changes
 * total or maxType.
 */
package com.beldelia.common.host;

public  class SRAlertCount
{
	public int unknown=0;
	public int info=0;
	public int warning=0;
	public int critical=0;
	public int fatal=0;
	/** Active alerts summed over an item and its children, and the highest type among them. */
	public int total=0;
	public byte maxType=0;
	public  void increase(byte level)
	{
		switch(level)
		{
			case 0: unknown++;break;
			case 1: info++;break;
			case 2: warning++;break;
			case 3: critical++;break;
			case 4: fatal++;break;
		}
	}

}
