/*
 * Watches one SAP instance over the SAPControl web service on a background thread. It turns the
 * instance's process list into check runs, availability records and status alerts. It also reads
 * the instance properties to learn the ICM URL and the supported web methods. start launches the
 * thread, which runs run(). run waits 10 s, then calls check() about once a second until dispose
 * sets exited, and only idles while stopMonitoring is set. check calls processes() whenever the
 * process period has elapsed, and readProperties() at most once a minute while no web methods are
 * known yet.
 */
package com.beldelia.server.sap;

import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.sapcontrol.GetInstancePropertiesResponse;
import com.beldelia.common.sapcontrol.GetProcessListResponse;
import com.beldelia.common.sapcontrol.InstanceProperty;
import com.beldelia.common.sapcontrol.OSProcess;
import com.beldelia.common.sapcontrol.STATECOLOR;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.host.Host;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.network.SAPWSRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SAPWSCController implements Runnable, MetricCollector 
{
	/**
	 * Null for SAP router instances, so checks() returns an empty list and the constructor
	 * registers nothing.
	 */
	private final CheckDefinition processCheck;
	private Instance instance;
	private volatile boolean exited = false;
	private SAPWSClient wsc;
	private Manager manager;
	private Host host;
	/**
	 * Key under which createAlert activates the status alert and under which a later green scan
	 * deactivates it, so both paths depend on this one string; the 16 matches the alert setting id
	 * used in processes().
	 */
	private String statusHash;
	/**
	 * Time of the first failed scan in the current run of failures, 0 after a good scan;
	 * processes() uses it to measure how long the outage has lasted.
	 */
	private long lastStatusErrorTime = 0;
	
	private Time timerProcesses  = new Time();
	private Time timerPropertyRead  = new Time();
	public volatile boolean started = false;
	private volatile boolean stopMonitoring = false;
	
	
	public SAPWSCController(Instance instance, Manager manager)
	{
		this.instance=instance;
		this.manager=manager;
		
		host=instance.host();
		
		processCheck = instance.sapRouter() ? null : new CheckDefinition("instance", instance.id, "sapcontrol.processes", "SAP instance processes", "SAPControl", () -> Periods.SAP_PROCESS_CHECK.time);

		// Registers the check in the constructor, so the checklist knows it before the thread
		// first calls checkStarted.
		for (CheckDefinition check : checks())
			manager.checklist.register(check);
		statusHash = "ins_"+instance.id+"_16";
		
		wsc=new SAPWSClient(instance);
		
	}
	
	@Override
	public Collection<CheckDefinition> checks()
	{
		return processCheck == null ? Collections.emptyList() : Collections.singletonList(processCheck);
	}
	
	public void start()
	{
		started = true;
		Thread controller_thread = new Thread(this);
		controller_thread.setName("BeldeLia-SAPWSCController - "+instance.sCode()+" "+instance.nr+" "+instance.hostName());
		controller_thread.start();
	}
	
	@Override
	public void run()
	{
		// Lets the instance settle before the first poll; the loop then ends only once exited is
		// set.
		Utils.sleep(10000);
		while (!exited)
		{
			// While monitoring is stopped the thread keeps looping and sleeping but does no
			// web-service calls, so dispose can still end it.
			if (stopMonitoring)
				Utils.interruptibleSleep(10000);
			else
			{
				try
				{
					check();
				}
				catch(Exception e)
				{
					// Catching here keeps the polling thread alive after any failure in check().
					WSCError("SAPWSCController "+e.getMessage());
				}
				Utils.sleep(1000);
			}
		}
		
	}	
	
	
	private void WSCError(String m)
	{
		// getType(1) rates the error as if it had lasted 1 ms; a level of 0 means the error only
		// goes to the debug log.
		AlertSetting as = AlertSettings.get(instance, 233);
		byte alevel=as.getType(1);
		if (alevel>0) manager.alerts.creator.queue(instance, alevel, 233, "SAP WSC Error", as.name, m);
		Debugger.error(instance.sCode()+ " "+instance.nr+" "+m);
	}
	
	
	private void check()
	{
		if (timerProcesses.elapsed(Periods.SAP_PROCESS_CHECK))
			processes();
		// Once readProperties has added at least one method this read stops, so it repeats only
		// while the method list stays empty.
		if (timerPropertyRead.elapsed(60000) && instance.methods.isEmpty())
			readProperties();
	}
	
	private void processes()
	{
		// try-with-resources closes the check run even if scan or the alert handling throws.
		try (CheckRun run = manager.checklist.checkStarted(processCheck))
		{
			CallResult result=scan(run);
			
			if (result.error)
			{
				instance.processError=result.message;
				instance.processesRunningTry++;
				// Example: a first failure at t=1000 stores 1000 and gives errorTime 0; a failure
				// at t=301000 gives 300000, so setting 16 can return a higher level as the outage
				// goes on.
				if (lastStatusErrorTime<1) lastStatusErrorTime=System.currentTimeMillis();
				long errorTime = System.currentTimeMillis()-lastStatusErrorTime;
				
				byte alertLevel=AlertSettings.get(instance, 16).getType(errorTime);
				// A level of 0 creates no alert, so the failure is only recorded as availability
				// type 3 being down.
				if (alertLevel>0)
					createAlert(alertLevel, instance.processError);
				else manager.availability.add(System.currentTimeMillis(), (byte) 3, instance.id, false, 0);
				
				error(result.message);
			}
			else
			{
				// A good scan resets the failure streak, records the instance as up and clears any
				// status alert raised under statusHash.
				instance.processesRunningTry=0;
				lastStatusErrorTime=0;
				manager.availability.add(System.currentTimeMillis(), (byte) 3, instance.id, true, 0);
				manager.alerts.deactivate(statusHash);
				processLog("OK");
			}
		}
		catch(Exception e)
		{
			error("PROCESSES TryCatch- "+Utils.exception(e));
		}
	}
	
	private boolean createAlert(byte alertLevel, String message)
	{
		// Built from alert setting 16; the message is then overwritten with the instance status
		// text, and activating it under statusHash ties it to the deactivate call on success.
		SRAlert alert=manager.alerts.creator.create(instance, alertLevel, 16,"",message,"");
		alert.availabilityType=3;
		alert.message="Instance [{"+alert.scode+" "+instance.nr+"}] status error.";
		alert.activate(statusHash);
		manager.alerts.queue(alert);
		return true;
	}
	
	
	public void dispose()
	{
		exited=true;
	}
	
	
	private CallResult scan(CheckRun run)
	{
		// returns an error for the first process that does not report green
		try
		{
			SAPWSRequest sr=wsc.request("GetProcessList", GetProcessListResponse.class, null);
			
			// Reflects only whether SAPControl answered, not whether the processes are healthy.
			instance.wscReachable=!sr.error;
			
			if (sr.error)
			{
				run.failure(sr.errorMessage);
				return CallResult.error(sr.errorMessage);
			}
			
			final List<OSProcess> processes = ((GetProcessListResponse) sr.object).getProcess().getItem();
			run.measure(new CheckMeasurement("sap_processes", "", processes.size()));
			// Both measurements are recorded before any early return. Example: five processes with
			// one yellow give sap_processes 5 and sap_process_problem 1.
			long problemProcesses = processes.stream().filter(process -> process.getDispstatus() != STATECOLOR.SAP_CONTROL_GREEN).count();	
			run.measure(new CheckMeasurement("sap_process_problem", "", problemProcesses));
			// The check itself worked, so the run succeeds, but the error result makes processes()
			// treat the instance as down.
			if (processes.size()<1)
			{
				run.success("SAPControl returned no running processes.");
				return CallResult.error("No running process");
			}
			for (OSProcess process:processes)
			{
				// The run still counts as a success because SAPControl answered; the non-green
				// state reaches alerting through the error message "textstatus,name,description".
				if (process.getDispstatus()!=STATECOLOR.SAP_CONTROL_GREEN)
				{
					run.success("Process status: " + process.getName() + " - " + process.getTextstatus() + ".");
					return CallResult.error(process.getTextstatus()+","+process.getName()+","+process.getDescription());
				}
			}
			// Updated only when every process reports green.
			instance.lastActivity=System.currentTimeMillis();
			run.success("Checked " + processes.size() + " SAP instance processes; all report green.");
			return CallResult.success();
		}
		catch (Exception e)
		{
			// Covers failures after the request too, such as an unexpected response shape, and
			// marks the run as failed.
			run.failure("Cannot read SAP instance process status: " + e.getMessage());
			return CallResult.error(e.toString());
		}
	}
	
	
	private void readProperties()
	{
		try
		{
			SAPWSRequest sr=wsc.request("GetInstanceProperties", GetInstancePropertiesResponse.class, null);
			
			// A failed request returns quietly and is retried after the next 60 s interval.
			if (sr.error) return;
			
			List<InstanceProperty> props=((GetInstancePropertiesResponse) sr.object).getProperties().getItem();
			
			for(int i=0;i<props.size();i++)
			{
				InstanceProperty prop=props.get(i);
				
				String type=prop.getPropertytype();
				String value=prop.getValue();
				String p=prop.getProperty();
				
				// Either an ICM or a Web Dispatcher URL sets the ICM URL; if both are listed, the
				// later one in the list wins.
				if (type.equalsIgnoreCase("NodeURL") && (p.equalsIgnoreCase("ICM") || p.equalsIgnoreCase("Web Dispatcher")))
					instance.setICMURL(value);
				else if (type.equalsIgnoreCase("NodeWebmethod"))
				{
					// The value is a comma-separated method list; the contains check skips methods
					// already known. ABAPGetWPTable marks the instance as ABAP, and either
					// ABAPGetWPTable or EnqGetStatistic marks the host as SAP.
					String[] methods=value.split(",");
					for(int j=0;j<methods.length;j++)
					{
						String method=methods[j];
						if (!instance.methods.contains(method))
						{
							instance.methods.add(method);
							if (method.equals("ABAPGetWPTable")) instance.abap=true;
							if (method.equals("ABAPGetWPTable") || method.equals("EnqGetStatistic")) host.setSAP(true);
							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			error(e.getMessage());
		}
	}
	
	/**
	 * Writes to the debug log and to the daily "SAPWSC" file, and always returns false.
	 */
	private boolean error(String m)
	{
		Debugger.error(instance.sCode()+" "+m);
		SRFileLogger.logDaily("SAPWSC",instance.sCode()+" "+host.name+" "+instance.nr+" - ERROR - "+m);			
		return false;
	}
	
	private boolean processLog(String m)
	{
		SRFileLogger.logDaily("SAPWSC",instance.sCode()+" "+host.name+" "+instance.nr+" -"+m);			
		return false;
	}
	
	
	/**
	 * Only pauses polling without setting exited, and reports each registered check as unavailable
	 * with the reason "disabled".
	 */
	public void stopMonitoring() 
	{
		stopMonitoring = true;
		for (CheckDefinition check : checks())
			manager.checklist.unavailable(check, "disabled", "Instance monitoring is stopped.");
	}
	

	public Instance instace() 
	{
		return instance;
	}
	
	public SAPWSClient webServiceClient() 
	{
		return wsc;
	}
	

}
