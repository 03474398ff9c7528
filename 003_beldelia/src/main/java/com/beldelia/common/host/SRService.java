/*
 * Holds a service's reported state and its two settings. Only the name is final, so it stays valid
 * as the key under which SRServiceList stores the service, while everything else can change in
 * place.
 */
package com.beldelia.common.host;

/**
 * An OS service of a host: state reported by the probe and the alarm / auto-restart settings.
 */
public class SRService {
	public final String name;
	public boolean running = false;
	public int processID = 0;
	public String processName = "";
	/** Time of the reply that last reported the service. */
	public long updated = 0;
	/** Probe raises an alarm when the service stops. */
	public boolean createAlarm = false;
	/** Probe restarts the service when it stops. */
	public boolean autoStart = false;

	public SRService(String name) {
		this.name = name;
	}
}
