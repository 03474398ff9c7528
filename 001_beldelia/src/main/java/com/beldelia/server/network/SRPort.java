/*
 * Holds one port's number, name and scan state; the volatile fields can be read across threads
 * without locking.
 */
package com.beldelia.server.network;

public class SRPort {
	
	public int number;
	public String name;
	public volatile long ping;
	public volatile boolean open = false;
	public volatile long lastScan;
	
	public long id = 0;
	
	public long timeError = 0;
	
	public SRPort( int number, String name ) {
		this.number = number;
		this.name = name;
	}

	
	
	
}
