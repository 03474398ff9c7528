/*
 * Tracks one scanned address and its open ports in a concurrent map keyed by port number, with
 * volatile scan progress fields.
 */
package com.beldelia.server.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Item {
	public volatile String ip = "";
	public ConcurrentHashMap<Integer, SRPort> openPorts = new ConcurrentHashMap<>();
	public volatile int lastScannedPort = 0;
	public volatile long lastScanTime = 0;
	/**
	 * Copies the keys and sorts them, so a map holding 443, 22 and 80 returns [22, 80, 443]; later
	 * changes to the map do not affect the returned list.
	 */
	public ArrayList<Integer> getOpenPorts() {
		ArrayList<Integer> list = new ArrayList<>();
		for ( Map.Entry<Integer, SRPort> set : openPorts.entrySet() ) {
			list.add( set.getKey() );
		}
		list.sort( Comparator.naturalOrder() );
		return list;
	}
}
