/*
 * Runs the inventory scan on its own daemon thread. run() waits a minute, then alternates a full
 * scan with an hourly pause until dispose() is called. Each scan submits one check task per
 * address to a 32-thread pool, and each check pings, reverse-resolves and reports an answering
 * address to the inventory. restart() and dispose() set flags and notify the shared signal
 * monitor, which cuts the pause short and makes the scan loops and pending checks stop early.
 */
package com.beldelia.server.topology;

import com.beldelia.common.host.SRThreadFactory;
import com.beldelia.server.statics.Timeouts;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Background thread, started by the constructor, that pings every address (.1 to .254) of the
 * inventory's subnets: the stored ones of sr_subnets and the local /24. Addresses that answer are
 * handed to the inventory, which keeps those that are not registered hosts. The scan repeats every
 * hour; restart() starts a new one at once.
 */
public class InventoryUpdater extends Thread
{
	private static final long FIRST_SCAN_DELAY = 60L * 1000;
	private static final long SCAN_PERIOD = 60L * 60 * 1000;
	/**
	 * Number of concurrent pings; up to 254 checks per subnet queue behind these threads.
	 */
	private static final int THREADS = 32;

	private final Inventory inventory;
	private final Object signal = new Object();
	private volatile boolean exited = false;
	/**
	 * Set by restart() and cleared by run() just before each scan, so a restart requested mid-scan
	 * stops that scan and the loop starts a fresh one.
	 */
	private volatile boolean restart = false;

	/**
	 * Set only when a scan finishes without being stopped; 0 until then.
	 */
	public volatile long lastScanTime = 0;
	public volatile String lastScannedIP = "";

	public InventoryUpdater(Inventory inventory)
	{
		super("BeldeLia-InventoryUpdater");
		this.inventory = inventory;
		setDaemon(true);
		// The thread starts as soon as the object exists, so inventory must already be usable when
		// it is passed in.
		start();
	}

	public void dispose()
	{
		exited = true;
		wake();
	}

	/**
	 * Stops a running scan and begins a new one, e.g. after a subnet was added.
	 */
	public void restart()
	{
		restart = true;
		wake();
	}

	@Override
	public void run()
	{
		pause(FIRST_SCAN_DELAY);
		while (!exited)
		{
			// Cleared before scanning, so the request that ended the previous pause or scan is
			// consumed; a restart that arrives later stops this scan.
			restart = false;
			scan();
			pause(SCAN_PERIOD);
		}
	}

	private void wake()
	{
		synchronized (signal)
		{
			signal.notifyAll();
		}
	}

	/**
	 * Waits the given time unless a restart or dispose is pending or arrives meanwhile.
	 */
	private void pause(long ms)
	{
		synchronized (signal)
		{
			// Checked while holding the monitor, so a wake() issued before the wait begins is not
			// missed.
			if (exited || restart) return;
			try
			{
				signal.wait(ms);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the thread at the next loop test.
				exited = true;
			}
		}
	}

	private boolean stopped()
	{
		return exited || restart;
	}

	private void scan()
	{
		ExecutorService es = Executors.newFixedThreadPool(THREADS, new SRThreadFactory("BeldeLia-InventoryPool"));
		try
		{
			// Iterates over a copy of the keys, so subnets added meanwhile wait for the next scan.
			for (String subnet : new ArrayList<>(inventory.subnets().keySet()))
			{
				if (!validSubnet(subnet)) continue;
				// Addresses .1 through .254; a stop request ends submission early.
				for (int i = 1; i < 255 && !stopped(); i++)
				{
					final String ip = subnet + "." + i;
					es.submit(() -> check(ip));
				}
			}
			es.shutdown();
			// Polls once a second, so a restart or dispose interrupts the running checks within
			// about one second.
			while (!es.awaitTermination(1, TimeUnit.SECONDS))
			{
				if (stopped())
				{
					es.shutdownNow();
					return;
				}
			}
			lastScanTime = System.currentTimeMillis();
		}
		catch (InterruptedException e)
		{
			exited = true;
		}
		finally
		{
			// Also runs after a normal finish, where it has no effect, and after an early return.
			es.shutdownNow();
		}
	}

	private void check(String ip)
	{
		// Tasks still queued when a stop is requested return without pinging.
		if (stopped()) return;
		lastScannedIP = ip;
		try
		{
			InetAddress address = InetAddress.getByName(ip);
			// Addresses that do not answer within Timeouts.HOST_PING are skipped.
			if (!address.isReachable(Timeouts.HOST_PING)) return;
			// Reverse lookup; without a name the address itself comes back.
			String name = address.getCanonicalHostName();
			if (name.equals(ip)) name = "";
			inventory.addItem(new InventoryItem(ip, name, System.currentTimeMillis()));
		}
		catch (Exception e)
		{
			// unreachable or not resolvable: not part of the inventory
		}
	}

	/**
	 * A subnet is the first three octets, e.g. "192.168.10".
	 */
	private static boolean validSubnet(String subnet)
	{
		// Example: "10.0.5" passes, while "10.0", "10.0.256" and "10..5" fail, the last because an
		// empty octet does not parse.
		String[] parts = subnet.split("\\.");
		if (parts.length != 3) return false;
		for (String part : parts)
		{
			try
			{
				int v = Integer.parseInt(part);
				if (v < 0 || v > 255) return false;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		return true;
	}
}
