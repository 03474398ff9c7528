/*
 * Runs a background thread for one SRDatabase that refreshes its DBMonitor and checks the database
 * login at intervals. run waits 10 s, then loops until dispose. Each pass sleeps 5 s, calls
 * monitor.update(false) unless monitoring is stopped, and runs checkConnection when the connection
 * period has elapsed. The connection check keeps running while monitoring is stopped.
 * checkConnection records a check run, availability type 4, the auth status in the databases table
 * and alerts from setting 24.
 */
package com.beldelia.server.sap;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.logs.AlertSettings;

import java.util.Collection;
import java.util.Collections;

public class SRDatabaseController extends Thread implements MetricCollector
{
	private final CheckDefinition connectionCheck;
	private SRDatabase database;
	private volatile boolean exited = false;
	protected Manager manager;

	/**
	 * Time of the first failed connection check in the current streak, 0 after a success.
	 */
	private long timeLastSystemConnectionError=0;
	private Time timerConnection = new Time();
	private volatile boolean stopMonitoring = false;
	
	public SRDatabaseController(SRDatabase database, Manager manager)
	{
		super("BeldeLia-DatabaseController - "+database.name);
		this.manager = manager;
		this.database = database;
		connectionCheck = new CheckDefinition("database", database.id, "database.connection", "Database connection", "Database", () -> Periods.DB_CONNECTION_CHECK.time);
		manager.checklist.register(connectionCheck);
	}
	
	@Override
	public Collection<CheckDefinition> checks()
	{
		return Collections.singletonList(connectionCheck);
	}
	
	@Override
	public void run()
	{
		Utils.sleep(10000);
		while (!exited)
		{
			Utils.sleep(5000);
			
			if (!stopMonitoring) database.monitor.update(false);
			
			if (timerConnection.elapsed(Periods.DB_CONNECTION_CHECK))
			{
				try
				{
					checkConnection();
				}
				catch (RuntimeException e)
				{
					log("DatabaseController.checkConnection Exception: " + e);
				}
			}
		}
	}
	
	private void log(String m) {database.connector.log(m);}
	
	private void checkConnection()
	{
		// Without credentials the check is reported as blocked, no run is started and the
		// connected flag stays as it was.
		if (!database.isCredentialsSet())
		{
			manager.checklist.unavailable(connectionCheck, "blocked", "Database credentials are not configured.");
			return;
		}
		
		CheckRun run = manager.checklist.checkStarted(connectionCheck);
		try
		{
			// Re-reads credentials and port on every check, so changes made through the SRDatabase
			// setters take effect without a restart.
			database.connector.updateInfo(database.getUser(), database.getPassword(), database.port);
			CallResult r = database.connector.checkConnection();
			run.measure(new CheckMeasurement("database_connection_ok", "", r.error ? 0.0 : 1.0, "", "", true));
			
			long time=System.currentTimeMillis();
			if (database.authError()) manager.database.queue(new SRQuery("update databases set autherror=1,connectionstatus=? where id=?",r.exception,database.id));
			log("DatabaseController.checkConnection Error:"+r.error+" "+r.message+" "+r.exception);
			if (r.error) 
			{
				database.connected=false;
				if (timeLastSystemConnectionError<1) timeLastSystemConnectionError=time;
				
				// Example: a first failure at t=0 gives 0 ms; a failure 300000 ms later lets
				// setting 24 return a higher level. A level of 0 only records the database as
				// down.
				byte alevel=AlertSettings.get(database, 24).getType(time-timeLastSystemConnectionError);
				if (alevel>0) 
				{
					SRAlert alert = database.createAlert(alevel, r.message,(byte) 4,24);
					// Copies the exception text into both info and exceptionMessage of the
					// returned alert.
					alert.info=alert.exceptionMessage=r.exception;
				}				
				else manager.availability.add(time,(byte) 4,database.id,false,0);
			}
			else 
			{
				database.connected=true;
				timeLastSystemConnectionError=0;
				manager.availability.add(time,(byte) 4,database.id,true,0);
				// A successful connection clears the stored auth-error flag for this database.
				manager.database.queue(new SRQuery("update databases set autherror=0 where id="+database.id));
			}
			
			if (r.error) run.failure("Database connection failed: " + r.message + " " + r.exception);
			else run.success("Connected to the database successfully.");
			
		}
		catch (Exception e)
		{
			run.failure("Cannot check the database connection: " + e.getMessage());
			throw e;
		}
		finally
		{
			// Closes the run on both paths; a thrown exception then goes back to run().
			run.close();
		}
	}
	
	public void dispose()
	{
		// The loop ends after its current pass. Removing the target drops every check registered
		// for this database id.
		exited = true;
		manager.checklist.removeTarget("database", database.id);
	}
	
	public void stopMonitoring() 
	{
		stopMonitoring = true;
		// Only monitors that are MetricCollectors have checks to mark as disabled; monitor updates
		// stop either way.
		if (database.monitor instanceof MetricCollector)
		{
			for (CheckDefinition check : ((MetricCollector)database.monitor).checks())
				manager.checklist.unavailable(check, "disabled", "Database metric collection is stopped.");
		};
	}
}
