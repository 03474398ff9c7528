/*
 * Polls a SQLite log database once a second and feeds new entries and a service heartbeat into
 * GUI. The constructor opens the window, connects, and starts this thread. While reading is
 * enabled, run reads new log rows and the signal row, and it requests garbage collection every few
 * hours. lastLogTime carries the newest timestamp seen between polls, so each read only fetches
 * rows after it.
 */
package com.beldelia.server.viewer;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRLogEntry;
import com.beldelia.common.utils.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerViewer extends Thread {
	SimpleDateFormat df; //yyyy.MM.dd HH:mm:ss
	SimpleDateFormat dfTime;
	DatabaseSQLite db;
	private long lastLogTime = 0;
	private volatile boolean read = true;
	
	/**
	 * start is called last because run uses db and both formatters.
	 */
	public ServerViewer() {
		super("BeldeLia ServerViewer");
		GUI.init(this);
		db = new DatabaseSQLite("data/logs.db");
		db.connect();
		df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		dfTime = new SimpleDateFormat("HH:mm:ss");
		start();
	}
	
	@Override
	public void run() {
		// If the first read fails, the error is shown and the thread ends without ever polling.
		if (!readLogs()) return;
		Time timeGC = new Time();
		while(true) {
			if(read) {
					readLogs();
					readSignal();
			}
			// 60*60*4*1000 = 14,400,000 ms, i.e. four hours.
			if(timeGC.elapsed(60*60*4*1000)) {
				GUI.log(new SRLogEntry((byte) 0,System.currentTimeMillis(),"System.GC"));
				System.gc();
			}
			GUI.sleep(1000);
		}
	}

	/**
	 * Takes up to the 50 newest info (type 0) and 50 newest error (type 1) rows later than
	 * lastLogTime, merged in ascending time so lastLogTime ends at the newest row read. On the
	 * first call lastLogTime is 0, giving at most 100 rows. Newlines become spaces so each entry
	 * shows as one line of id, date and text.
	 */
	private boolean readLogs() {
		QueryResult logs = db.select("select * from (select ROWID,tm,type,msg from srl_logs where tm>? and type=0 order by tm desc limit 50)" + 
				" union " + 
				" select * from (select ROWID,tm,type,msg from srl_logs where tm>? and type=1 order by tm desc limit 50)" + 
				"  order by tm",lastLogTime,lastLogTime);
		if(logs.error) {
			logs.close();
			return error("Cannot read log database:"+logs.errorMessage);
		}
		
		while(logs.next()) {
			SRLogEntry log = new SRLogEntry();
			log.type= logs.getByte("type");
			log.time= logs.getLong("tm");
			log.id= logs.getLong("ROWID");
			String msg = logs.getString("msg");
			String strDate = df.format(new Date(log.time));
			msg = msg.replaceAll("\n"," ");
			log.message = log.id+" "+strDate+" "+msg;
			GUI.log(log);
			lastLogTime = log.time;
		}
		logs.close();
		return true;
	}
	
	/**
	 * Shows the message as an error entry and as a red status; returns false for callers to pass
	 * on.
	 */
	private boolean error(String errorMessage) {
		SRLogEntry log = new SRLogEntry((byte)1, System.currentTimeMillis(), errorMessage);
		GUI.log(log);
		GUI.status(log.message, false);
		return false;
	}
	
	/**
	 * Reads the heartbeat row. A timestamp more than 10 s old, e.g. 12 s, shows not running;
	 * otherwise the status text and time are shown in green. The return value mirrors the success
	 * of the status shown.
	 */
	private boolean readSignal() {
		QueryResult result = db.select("select tm,status from srl_signal");
		try {
			if (result.error) return error(result.errorMessage);
			if(result.isEmpty()) return error("Cannot read signal from the app");		
			result.next();
			long tm = result.getLong("tm");
			String status = result.getString("status");
			if( tm < (System.currentTimeMillis()-10000) ) return GUI.status("Service is not running", false);
			return GUI.status((" Service is running. ["+status+"] -----"+dfTime.format(new Date(tm))), true);
		} catch (Exception e) {
			return error(e.getMessage());
		} finally {
			result.close();
		}
	}

	/**
	 * Set by TrayManager. While false, logs and the signal are not polled, but GC still runs.
	 */
	public void read(boolean status) {
		this.read=status;
	}
	
	public static void main(String[] args) {
		new ServerViewer();
	}
}
