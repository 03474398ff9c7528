package com.beldelia.server.database;

import com.beldelia.server.database.monitor.HanaMonitor;
import com.beldelia.server.sap.SRDatabase;

/**
 * Periodic monitor of one database, called by its SRDatabaseController. HANA databases get a
 * HanaMonitor; other types have no monitoring views, so their monitor only counts updates.
 */
public class DBMonitor
{
	protected final SRDatabase database;
	protected long tick = 0;

	protected DBMonitor(SRDatabase database)
	{
		this.database = database;
	}

	public static DBMonitor create(SRDatabase database)
	{
		if (database.isHana()) return new HanaMonitor(database);
		return new DBMonitor(database);
	}

	/**
	 * forceUpdate asks for every reading at once instead of waiting for its timer.
	 */
	public synchronized void update(boolean forceUpdate)
	{
		tick++;
	}
}
