package com.beldelia.server.database;

/**
 * One availability sample of an item (host, port, database ...). start and end are filled by
 * SRAvailabity when the sample opens or extends a period in sra_available_change.
 */
public class SRAvailable
{
	public long time;
	public byte type;
	public long id;
	public boolean available;
	public long alert;
	public long start = 0;
	public long end = 0;

	public SRAvailable(long time, byte type, long id, boolean available, long alert)
	{
		this.time = time;
		this.type = type;
		this.id = id;
		this.available = available;
		this.alert = alert;
	}

	/**
	 * Key of the item the sample belongs to: type and id, e.g. "6_12".
	 */
	public String category()
	{
		return type + "_" + id;
	}
}
