/*
 * Dispatches application-level API calls, chosen by the "op" request parameter, to private
 * handlers that each return a JSON string. Some handlers change state: they run the updater, force
 * a probe download or switch the monitoring-center connection. The others report on the server:
 * log entries, the log files and their contents, host, instance and database details, and database
 * and RFC usage figures. Handlers that need rights call adminUser or superUser before doing
 * anything, so a rejected call changes nothing. Expected failures come back as JsonUtils.error
 * text.
 */
package com.beldelia.server.api;

import com.beldelia.common.app.SRUpdater;
import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.TextFileReader;
import com.beldelia.common.utils.TextFileReaderResponse;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Settings;
import com.beldelia.server.Web;
import com.beldelia.server.api.remote.RemoteConnector;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.updater.SRFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

public class SAPIApplication
{
	
	private RequestContainer api;
	protected Manager manager;
	
	public SAPIApplication(RequestContainer api)
	{
		this.api = api;
		// The manager is captured once here. usageStatistics reads this copy, while the other
		// handlers go through api.manager each time.
		this.manager = this.api.manager;
	}
	
	public String get()
	{
		String op = this.api.request.getParameter("op");
		
		// Any op value not listed here falls through to the default and gets the "Incorrect
		// parameter" error.
		switch (op)
		{
			case "update": return update();
			case "downloadprobe": return downloadProbe();
			case "logs": return logs();
			case "logfiles": return logFiles();
			case "readlogfile": return readLogFile();
			case "info": return info();
			case "passwords": return passwords();
			case "enablemonitoringcenter": return enableMonitoringCenter();
			case "usagestatistics": return usageStatistics();
			default: return JsonUtils.error("Incorrect parameter");
		}
	}
	
	private String info()
	{
		return this.api.manager.info();
	}
	
	private String downloadProbe()
	{
		this.api.manager.probeDownloader().force();		
		return JsonUtils.success();
	}
	
	private String update()
	{
		if (!this.api.adminUser())
		{
			return JsonUtils.error("Insufficient user privileges");
		}
		
		SRUpdater updater = new SRUpdater(this.api.manager, Data.updateHost);
		
		// The check runs before update. A failed check is logged and its result returned, and no
		// update is attempted.
		CallResult r = updater.check();
		if (r.error)
		{
			Debugger.error(r.message);
			return r.json();
		}
		
		return updater.update().json();
	}
	
	private String logs()
	{
		long lastpoistion = Web.getParameterLong(this.api.request, "start"); //last position
		int limit = Web.getParameterInteger(this.api.request, "limit");
		byte type = Web.getParameterByte(this.api.request, "type");		
		byte direction = Web.getParameterByte(this.api.request, "direction");
		
		// Note the argument order: position, type, direction, limit. It differs from the order in
		// which the parameters are read above.
		return Debugger.logger.json(lastpoistion, type, direction, limit).toString();
	}	
	
	private String passwords()
	{
		if (!this.api.superUser())
		{
			return JsonUtils.error("Insufficient user privileges");
		}
		
		String p = Web.getParameterString(this.api.request, "password");
		
		// Besides super-user rights, the request's password parameter must equal this fixed value
		// before any details are listed.
		if (!p.equals("<password>"))
		{
			return JsonUtils.error("Incorrect");
		}
		
		SRJson response = new SRJson();
		
		// Host nodes use short keys: n for the name, a for the alias, ip for the address.
		SRJsonNode hosts = response.addArray("hosts");
		for(Map.Entry<?, Host> h : this.api.manager.hosts.all().entrySet())
		{
			Host host = h.getValue();
			SRJsonNode node = new SRJsonNode();				
			node.add("n", host.name);
			node.add("a", host.alias);
			node.add("ip", host.ip);
			
			hosts.addToArray(node);
		}
		
		SRJsonNode instances = response.addArray("instances");
		for(Map.Entry<?, Instance> s : this.api.manager.instances.all().entrySet())
		{
			Instance instance = s.getValue();
			// Each instance node also repeats its host's name, alias and ip, under hn, ha and ip.
			Host host = instance.host(); 
			
			SRJsonNode node = new SRJsonNode();
			node.add("s", instance.sCode());
			node.add("sn", instance.systemName());				
			node.add("n", instance.nr);
			node.add("a", instance.name);
			node.add("hn", host.name);
			node.add("ha", host.alias);
			node.add("ip", host.ip);
			
			instances.addToArray(node);			
		}
		
		SRJsonNode databases = response.addArray("databases");
		for(Map.Entry<?, SRDatabase> d : this.api.manager.databases.list().entrySet())
		{
			SRDatabase database = d.getValue();
			Host host = database.host(); 
			
			SRJsonNode node = new SRJsonNode();
			node.add("s", database.sCode());
			node.add("sn", database.systemName());				
			node.add("n", database.name);
			node.add("a", database.alias);
			node.add("hn", host.name);
			node.add("ha", host.alias);
			node.add("ip", host.ip);
			// Database nodes carry the database user and password as well, under u and p.
			node.add("u", database.getUser());
			node.add("p", database.getPassword());
			
			databases.addToArray(node);		
		}
		
		return response.toString();
	}
	
	private String logFiles()
	{
		// The path is relative, so "logs" is resolved against the process's working directory.
		Path dir = Paths.get("logs");
		
		SRJson response = new SRJson();
		SRJsonNode files = response.addArray("files");
		
		List<SRFile> ret = new ArrayList<>();
		
		try(Stream<Path> stream = Files.walk(dir))
		{
			// Files.walk descends into subdirectories. Only regular files whose names end in .txt,
			// in any case, are kept, and only the bare file name is reported.
			List<Path> list = stream.filter(file -> Files.isRegularFile(file)).filter((p) -> { return p.getFileName().toString().toLowerCase().endsWith(".txt"); }).toList();
			
			for(Path p : list)
			{
				BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);					
				
				ret.add(new SRFile(p.getFileName().toString(), a.size(), a.creationTime().toInstant().toEpochMilli(), a.lastModifiedTime().toInstant().toEpochMilli()));
			}
			
			// The files are sorted newest first, so the cap below keeps the 500 most recently
			// modified. For example, with 700 files the 200 oldest are left out.
			ret.sort(Comparator.comparing(SRFile::getLastModified).reversed());			
						
			for (int i=0; i<ret.size() && i<500; i++)
			{
				SRFile f = ret.get(i);
				SRJsonNode node = new SRJsonNode();
				node.add("n", f.path);
				node.add("s", f.size);
				node.add("m", f.lastMofidication);
				node.add("c", f.created);
				
				files.addToArray(node);
			}							
		}
		catch (Exception ex)
		{			
			return JsonUtils.error("Error - " + Utils.exception(ex));
		}		
						
		return response.toString();
	}	
	
	private String readLogFile()
	{
		long start = Web.getParameterLong(this.api.request, "start");
		String name = Web.getParameterString(this.api.request, "name");
		
		//only plain file names inside the logs folder
		if (name != null && (name.contains("..") || name.contains("/") || name.contains("\\")))
		{
			return JsonUtils.error("Incorrect file name");
		}
		
		String file = "logs/" + name;
		
		// The reader's lastPosition is sent back as "lastposition", and the client can pass it as
		// start on its next call.
		TextFileReaderResponse r = new TextFileReader(file).readReverse(start);
		
		if (r.error)
		{
			return JsonUtils.error(r.errorText);
		}
		
		if (r.lines == null)
		{
			return JsonUtils.error("Nothing is read");
		}
		
		SRJson response = new SRJson();
		
		SRJsonNode lines = response.addArray("lines");
		
		for (String line : r.lines)
		{
			lines.addToArray(new SRJsonNode(line));
		}
		
		response.add("lastposition", r.lastPosition);
		
		return response.toString();
	}
	
	private String enableMonitoringCenter()
	{
		if (!this.api.adminUser())
		{
			return JsonUtils.error("Insufficient user privileges");
		}
		
		boolean enable = Web.getParameterBoolean(this.api.request, "enabled");
		
		// The setting is saved first. The live connector is only toggled after the save succeeds,
		// and when no connector exists only the stored setting changes.
		CallResult r = Settings.save("remote_monitoring_connection", enable ? "true" : "false");
		
		if (r.error)
		{
			return r.json();
		}
		
		RemoteConnector con = this.api.manager.remoteConnector();
		
		if (con != null)
		{
			con.enable(enable);
		}
		
		return JsonUtils.success();
	}	
	
	private long dbSize(String path)
	{		
		try
		{
			// File.length gives 0 for a missing file, so -1 appears only when an exception is
			// thrown here.
			return new File(path).length();			
		}
		catch (Exception ex)
		{			
			return -1;
		}
	}
	
	private String usageStatistics()
	{
		SRJson s = new SRJson();
		
		SRJsonNode databases = s.addArray("databases");
		
		// Eleven SQLite databases are reported. Each database's name is also used as its file path
		// to get the size.
		ArrayList<DatabaseSQLite> dbs = new ArrayList<>();
		dbs.add(this.manager.database);
		dbs.add(this.manager.dbJobs);
		dbs.add(this.manager.dbRFCLog);
		dbs.add(this.manager.dbSAPAudit);
		dbs.add(this.manager.dbSAPMailErrors);
		dbs.add(this.manager.dbSAPRuntimeErrors);
		dbs.add(this.manager.dbSAPUpdateErrors);
		dbs.add(this.manager.dbSAPWorkload);
		dbs.add(this.manager.dbSAPWP);		
		dbs.add(this.manager.dbStats);
		dbs.add(this.manager.availability.database());
		
		for (DatabaseSQLite db : dbs)
		{
			SRJsonNode item = new SRJsonNode();
			item.add("name", db.name);
			item.add("queuesize", db.queue.size());
			item.add("size", this.dbSize(db.name));
			item.add("semaphores", db.semaphoreList());
			
			databases.addToArray(item);
		}		
		
		SRJsonNode rfcs = s.addArray("rfcs");
				
		for (Instance instance : this.manager.instances.all().values())
		{			
			// Each instance reports its RFC controller's connection state and request count. It
			// also reports the executor's active threads, maximum pool size, queued tasks and
			// current thread names.
			SAPRFCController c = instance.rfcController(); 
			
			SRJsonNode item = new SRJsonNode();
			
			item.add("scode", instance.system().getCode());
			item.add("nr", instance.nr);
			item.add("connected", c.connected());
			item.add("requests", c.requestSize());
			
			//threads
			ThreadPoolExecutor executor = c.executor();
			item.add("poolactive", executor.getActiveCount());
			item.add("poolsize", executor.getMaximumPoolSize());
			item.add("poolqueue", executor.getQueue().size());
			
			item.add("threads", c.currentThreadNames());
			
			rfcs.addToArray(item);
		}
		
		return s.toString();
	}
}
