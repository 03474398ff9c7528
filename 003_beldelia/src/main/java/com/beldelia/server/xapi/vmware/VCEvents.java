/*
 * Polls vCenter events incrementally and keeps two cursors between ticks: the creation time used
 * as the query's begin time and the highest event key already logged. The first connected tick
 * only reads the server clock, so events from before monitoring started are never written.
 */
package com.beldelia.server.xapi.vmware;

import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByTime;

import java.util.Calendar;

/**
 * Reads the vCenter event log. Each tick asks for the events created since the newest one seen
 * and writes them to the daily vcenter log; the first tick only sets the starting point.
 */
public class VCEvents {

	private final VCenter vcenter;
	private Calendar last;
	/**
	 * Starts below any non-negative key, so the first query skips no key of 0 or above.
	 */
	private int lastKey = -1;

	public VCEvents(VCenter vcenter) {
		this.vcenter = vcenter;
	}

	public synchronized void tick() {
		VMwareConnection connection = vcenter.connection();
		if (connection == null || !vcenter.connected()) return;
		try {
			if (last == null) {
				// Uses the server's clock rather than the local one, so the begin time matches the
				// vCenter's event timestamps.
				last = connection.service().currentTime();
				return;
			}
			EventFilterSpecByTime time = new EventFilterSpecByTime();
			time.setBeginTime(last);
			EventFilterSpec filter = new EventFilterSpec();
			filter.setTime(time);
			Event[] events = connection.service().getEventManager().queryEvents(filter);
			// A null answer leaves both cursors unchanged.
			if (events == null) return;
			String server = connection.service().getServerConnection().getUrl().getHost();
			// The begin time is inclusive, so the newest event of the previous tick comes again and
			// is skipped by its key.
			int newestKey = lastKey;
			Calendar newest = last;
			for (Event event : events) {
				// An event whose key is at or below the last logged key is treated as already
				// written.
				if (event.getKey() <= lastKey) continue;
				SRFileLogger.logDaily("vcenter_" + server, "EVENT " + event.getKey() + " " + event.getClass().getSimpleName()
						+ (event.getUserName() == null || event.getUserName().isEmpty() ? "" : " user:" + event.getUserName())
						+ " " + (event.getFullFormattedMessage() == null ? "" : event.getFullFormattedMessage()));
				newestKey = Math.max(newestKey, event.getKey());
				// The time cursor moves only to a newer creation time and never back.
				if (event.getCreatedTime() != null && event.getCreatedTime().after(newest)) newest = event.getCreatedTime();
			}
			lastKey = newestKey;
			last = newest;
		} catch (Exception ex) {
			// On failure both cursors stay where they were, and the same window is queried again
			// on the next tick.
			Debugger.error("vCenter events cannot be read: " + ex.getMessage());
		}
	}
}
