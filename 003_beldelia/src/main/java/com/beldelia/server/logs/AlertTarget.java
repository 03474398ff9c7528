/*
 * Holds one group's alert receiver settings as plain strings.
 */
package com.beldelia.server.logs;

/**
 * Alert receivers of a group (table group_alert_receiver): mail sender and receivers, SMS and
 * call numbers (comma separated) and the hours in which SMS and calls may be sent. Blank fields
 * are taken from the global target (group 0).
 */
public class AlertTarget
{
	public String from = "";
	public String to = "";
	public String sms = "";
	public String call = "";
	public String smshours = "";
	public String callhours = "";

	@Override
	public AlertTarget clone()
	{
		// Builds a new object instead of calling super.clone, so Cloneable is not needed; copying
		// the string references is enough because strings are immutable.
		AlertTarget copy = new AlertTarget();
		copy.from = from;
		copy.to = to;
		copy.sms = sms;
		copy.call = call;
		copy.smshours = smshours;
		copy.callhours = callhours;
		return copy;
	}
}
