/*
 * Holds the data of one SMS or call notification together with the alerts it covers and its send
 * outcome.
 */
package com.beldelia.server.logs;

import com.beldelia.common.host.SRAlert;

import java.util.ArrayList;

/**
 * A text message or phone call sent for a set of alerts. type is 1 for SMS and 2 for calls (SRSMS
 * keeps its own type field, so the base one starts at 1); sent is the send time (0 until sent) and
 * created the creation time, both epoch milliseconds.
 */
public abstract class AlertNotification
{
	public byte type = 1;
	public String number = "";
	public String message = "";
	public String template = "";
	public boolean error = false;
	public String errorText = "";
	public ArrayList<SRAlert> alerts = new ArrayList<>();
	public long sent = 0L;
	public long created = 0L;

	/**
	 * Ids of the alerts this notification was sent for.
	 */
	public ArrayList<Long> alertIDS()
	{
		// Builds a new list on each call, in the order of alerts, so changes to it do not touch
		// the notification.
		ArrayList<Long> ids = new ArrayList<>();
		for (SRAlert a : alerts)
		{
			ids.add(a.id);
		}
		return ids;
	}
}
