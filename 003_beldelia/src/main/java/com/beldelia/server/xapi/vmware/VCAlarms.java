/*
 * Compares the vCenter's currently triggered alarms with those seen on the previous tick. New keys
 * are described and logged as triggered; keys no longer present are logged as cleared and
 * forgotten. Both maps exist only in memory and are guarded by the synchronized tick(), so after a
 * restart every alarm that is still active is logged as triggered again.
 */
package com.beldelia.server.xapi.vmware;

import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.vmware.vim25.AlarmState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.util.MorUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Follows the alarms triggered in the vCenter inventory (triggeredAlarmState of the root
 * folder). Newly triggered and cleared alarms are written to the daily vcenter log.
 */
public class VCAlarms {

	private final VCenter vcenter;
	/** Alarm state key -> description of the triggered alarm. */
	private final Map<String, String> active = new HashMap<>();
	/** Alarm definition id -> alarm name, so names are read once. */
	private final Map<String, String> names = new HashMap<>();

	public VCAlarms(VCenter vcenter) {
		this.vcenter = vcenter;
	}

	public synchronized void tick() {
		VMwareConnection connection = vcenter.connection();
		// Returns without touching active, so nothing is logged as triggered or cleared while the
		// connection is down.
		if (connection == null || !vcenter.connected()) return;
		try {
			ServerConnection server = connection.service().getServerConnection();
			// A null result is treated as an empty list, so every known alarm is then logged as
			// cleared.
			AlarmState[] states = connection.service().getRootFolder().getTriggeredAlarmState();
			String log = "vcenter_" + server.getUrl().getHost();
			Set<String> seen = new HashSet<>();
			if (states != null) for (AlarmState state : states) {
				seen.add(state.getKey());
				// An alarm that is already known is not logged again, even if its status colour
				// has changed since.
				if (active.containsKey(state.getKey())) continue;
				String text = alarmName(server, state.getAlarm()) + " on " + entityName(server, state.getEntity()) + " ("
						+ state.getOverallStatus() + ")";
				active.put(state.getKey(), text);
				SRFileLogger.logDaily(log, "ALARM triggered " + text);
			}
			// Iterates over a copy because entries are removed from active inside the loop.
			for (var entry : new HashMap<>(active).entrySet()) {
				if (seen.contains(entry.getKey())) continue;
				active.remove(entry.getKey());
				SRFileLogger.logDaily(log, "ALARM cleared " + entry.getValue());
			}
		} catch (Exception ex) {
			// If reading the states or the host fails, active stays unchanged and no clear entries
			// are written for that tick.
			Debugger.error("vCenter alarms cannot be read: " + ex.getMessage());
		}
	}

	private String alarmName(ServerConnection server, ManagedObjectReference alarm) {
		if (alarm == null) return "";
		// A failed lookup returns the definition id, which is then cached as well, so that alarm
		// shows its id for the life of this object.
		return names.computeIfAbsent(alarm.getVal(), id -> {
			try {
				return new Alarm(server, alarm).getAlarmInfo().getName();
			} catch (Exception ex) {
				return id;
			}
		});
	}

	private static String entityName(ServerConnection server, ManagedObjectReference entity) {
		if (entity == null) return "";
		try {
			ManagedEntity managed = MorUtil.createExactManagedEntity(server, entity);
			// Falls back to the raw reference value when the entity cannot be created or read.
			return managed == null ? entity.getVal() : managed.getName();
		} catch (Exception ex) {
			return entity.getVal();
		}
	}
}
