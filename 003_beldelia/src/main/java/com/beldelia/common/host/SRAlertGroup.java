/*
 * Groups alerts under the item they belong to. The constructor derives the key, item type and
 * display name from one alert, and add() then collects the short forms. The item is chosen in the
 * same order as SRAlert.groupKey(), so key and itemType always agree.
 */
package com.beldelia.common.host;

import java.util.ArrayList;

/**
 * The alerts of one monitored item (database, instance, host or system, see SRAlert.groupKey()).
 */
public class SRAlertGroup {

	public String name = "";
	public String ip = "";
	public int hid = 0;
	public int sid = 0;
	/** 1 system, 2 host, 3 instance, 4 database. */
	public byte itemType = 0;
	public String key = "";

	private final ArrayList<SRAlertInfo> alerts = new ArrayList<>();

	/**
	 * Takes the item of the given alert; the alert itself is added with add().
	 */
	public SRAlertGroup(SRAlert alert) {
		key = alert.groupKey();
		ip = alert.hostIP;
		hid = alert.hostID;
		sid = alert.SID;
		if (alert.dbID > 0) {
			itemType = 4;
			name = alert.scode;
		} else if (alert.instanceID > 0) {
			itemType = 3;
			// trim() drops the space when scode or instanceNr is empty.
			name = (alert.scode + " " + alert.instanceNr).trim();
		} else if (alert.hostID != 0) {
			itemType = 2;
			name = alert.hostName;
		} else {
			itemType = 1;
			name = alert.scode;
		}
	}

	public void add(SRAlertInfo info) {
		alerts.add(info);
	}

	public ArrayList<SRAlertInfo> alerts() {
		// Returns the live list rather than a copy, so a caller's changes show in the group.
		return alerts;
	}
}
