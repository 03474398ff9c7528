/*
 * Runs as a daemon thread that waits one minute after start and then reads the log files of all
 * instances every PERIOD. readAll prunes the state of removed instances and calls read for each
 * reachable instance that is not a router. read lists the files and decides per file whether
 * readFile must fetch new lines. readFile passes the lines to SRLogFile.add and stores the end
 * cookie, so the next read continues from there. Per-file state lives in logs, keyed by instance
 * id and file name.
 */
package com.beldelia.server.logs;

import com.beldelia.common.sapcontrol.ArrayOfLogFile;
import com.beldelia.common.sapcontrol.ListLogFilesResponse;
import com.beldelia.common.sapcontrol.LogFile;
import com.beldelia.common.sapcontrol.ReadLogFileResponse;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.SRParameters;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.network.SAPWSRequest;
import com.beldelia.server.sap.Instance;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background reader of the SAP log files of every instance, over sapstartsrv (ListLogFiles,
 * ReadLogFile). Every five minutes each reachable instance's file list is fetched; files that
 * changed are read on from the last position (the first read takes the last 100 entries). Fatal,
 * error and warning lines are kept per file in SRLogFile, and new fatal and error lines are
 * written to the daily log "SAPLogs".
 */
public class SAPLogReader extends Thread
{
	private static final long PERIOD = 5L * 60 * 1000;
	private static final String FIRST_READ_ENTRIES = "-100";
	private static final String NEXT_READ_ENTRIES = "500";

	private final Manager manager;
	/** Log files by instance id, then by file name. */
	private final ConcurrentHashMap<Integer, ConcurrentHashMap<String, SRLogFile>> logs = new ConcurrentHashMap<>();

	public SAPLogReader(Manager manager)
	{
		super("BeldeLia-SAPLogReader");
		this.manager = manager;
		// As a daemon, the thread does not keep the JVM running at shutdown.
		setDaemon(true);
	}

	@Override
	public void run()
	{
		Utils.sleep(60000);
		while (true)
		{
			try
			{
				// An exception in one round is logged, and the loop continues with the next round
				// after the sleep.
				readAll();
			}
			catch (Exception e)
			{
				log("ERROR -- " + Utils.exception(e));
			}
			Utils.sleep(PERIOD);
		}
	}

	private void readAll()
	{
		if (manager.instances == null) return;
		ConcurrentHashMap<Integer, Instance> instances = manager.instances.all();
		// Instances that were removed take their files with them.
		logs.keySet().retainAll(instances.keySet());
		for (Instance instance : instances.values())
		{
			// sapstartsrv runs on instances only, and is read once the controller reached it.
			if (instance.sapRouter() || !instance.wscReachable) continue;
			read(instance);
		}
	}

	private void read(Instance instance)
	{
		SAPWSClient client = new SAPWSClient(instance);
		SAPWSRequest<ListLogFilesResponse> list = client.request("ListLogFiles", ListLogFilesResponse.class, null);
		if (list.error)
		{
			log("ERROR -- " + instance.description() + " ListLogFiles: " + list.errorMessage);
			// A failed file list skips only this instance, and only for this round.
			return;
		}
		ArrayOfLogFile files = list.object == null ? null : list.object.getFile();
		if (files == null) return;

		ConcurrentHashMap<String, SRLogFile> instanceLogs = logs.computeIfAbsent(instance.id, k -> new ConcurrentHashMap<>());
		for (LogFile file : files.getItem())
		{
			String name = file.getFilename();
			if (name == null || name.isEmpty()) continue;
			SRLogFile log = instanceLogs.computeIfAbsent(name, SRLogFile::new);
			boolean changed = log.update(file.getSize(), file.getModtime());
			// Files older than 30 days are never read. Unchanged files are skipped only after a
			// successful read, so files that were never read or whose last read failed are retried
			// every round.
			if (log.old == 1) continue;
			if (!changed && log.readStatus == 1) continue;
			readFile(client, instance, log);
		}
	}

	private void readFile(SAPWSClient client, Instance instance, SRLogFile log)
	{
		// An empty cookie means no read has stored an end cookie yet. The first read starts at
		// "EOF" with a negative count; later reads continue from the stored cookie with up to 500
		// entries.
		boolean first = log.stateCookie().isEmpty();
		SRParameters params = new SRParameters(
				"filename", log.name,
				"maxentries", first ? FIRST_READ_ENTRIES : NEXT_READ_ENTRIES,
				"statecookie", first ? "EOF" : log.stateCookie());
		SAPWSRequest<ReadLogFileResponse> r = client.request("ReadLogFile", ReadLogFileResponse.class, params);
		if (r.error || r.object == null)
		{
			log.readFailed(r.error ? r.errorMessage : "Empty response");
			return;
		}
		ReadLogFileResponse response = r.object;
		List<String> lines = response.getFields() == null ? List.of() : response.getFields().getItem();
		for (String line : lines)
		{
			// Every matching line is stored in the file's lists, also on the first read; only the
			// daily logging is held back.
			int level = log.add(line);
			// Entries of the first read are old news; only fatals and errors written since are
			// reported.
			if (first || level < 2) continue;
			log(instance.description() + " " + log.name + ": " + line);
		}
		// The end cookie is stored only after all lines are processed; when the response has none,
		// the old cookie stays.
		log.readCompleted(response.getEndcookie());
	}

	private void log(String text)
	{
		SRFileLogger.logDaily("SAPLogs", text);
	}
}
