/*
 * Holds one scanned network item: its address, name, open ports keyed by port number, and scan
 * progress. Most fields are volatile and the port map is concurrent, so other threads can read
 * them while a scan updates them.
 */
package com.beldelia.server.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Item {

    public byte type = 0;

    public volatile String ip = "";

    public volatile String name = "";

    public ConcurrentHashMap<Integer, SRPort> openPorts = new ConcurrentHashMap<>();

    public volatile int lastScannedPort = 0;

    public volatile long lastScanTime = 0;

    public volatile int id;

    public byte tempMaxAlertType;

    public long tempAlertCount;

    public Item(byte type) {
        this.type = type;
    }

    /**
     * Copies the map keys into a new list and sorts it in ascending order. For example, keys {443,
     * 22, 80} give [22, 80, 443], and an empty map gives an empty list.
     */
    public ArrayList<Integer> getOpenPorts() {
        ArrayList<Integer> ret = new ArrayList<>();
        for (Map.Entry<Integer, SRPort> p : openPorts.entrySet() ) {
            ret.add(p.getKey());
        }
        ret.sort(Comparator.naturalOrder());
        return ret;
    }
}
