/*
 * Derives a stable machine key from hardware identifiers. init gathers them through a fallback
 * chain, joins them with "|", hashes the text and formats the first half of the hash. get runs
 * init lazily on the first call. The same hardware gives the same key because the identifier order
 * is fixed and MAC addresses are sorted.
 */
package com.beldelia.server.license;

import com.beldelia.common.utils.Debugger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Hardware key of this machine, which a license is bound to. It is a SHA-256 digest of the
 * machine's hardware identifiers (system UUID and serial, baseboard serial, processor id, read
 * with OSHI), shown as 8 groups of 4 hex digits. When none of these can be read, the MAC
 * addresses, or at last the host name, are used instead.
 */
public class SRHardwareKey
{
	private volatile String key = null;

	/**
	 * Synchronized, so two callers of get that both see a null key compute it one after the other;
	 * both arrive at the same value.
	 */
	public synchronized void init()
	{
		ArrayList<String> ids = hardwareIdentifiers();
		// Each fallback is used only when the previous source yielded nothing, so one readable
		// hardware identifier is enough to skip the MAC addresses.
		if (ids.isEmpty()) ids = macAddresses();
		if (ids.isEmpty()) ids.add(hostName());
		key = format(digest(String.join("|", ids)));
	}

	public String get()
	{
		if (key == null) init();
		return key;
	}

	private static ArrayList<String> hardwareIdentifiers()
	{
		ArrayList<String> ids = new ArrayList<>();
		try
		{
			HardwareAbstractionLayer hal = new SystemInfo().getHardware();
			ComputerSystem cs = hal.getComputerSystem();
			add(ids, cs.getHardwareUUID());
			add(ids, cs.getSerialNumber());
			add(ids, cs.getBaseboard().getSerialNumber());
			add(ids, hal.getProcessor().getProcessorIdentifier().getProcessorID());
		}
		catch (Throwable e)
		{
			// Catching Throwable also covers errors from native hardware access; identifiers added
			// before the failure are kept and still used.
			Debugger.error("SRHardwareKey: cannot read hardware identifiers " + e.getMessage());
		}
		return ids;
	}

	/**
	 * OSHI reports "unknown" (or an empty or placeholder text) for what it cannot read.
	 */
	private static void add(ArrayList<String> ids, String value)
	{
		if (value == null) return;
		value = value.trim();
		// Values made only of zeros and dashes, such as an all-zero UUID, are dropped like unknown
		// ones.
		if (value.isEmpty() || value.equalsIgnoreCase("unknown") || value.equalsIgnoreCase("none") || value.matches("[0\\-]*")) return;
		ids.add(value);
	}

	private static ArrayList<String> macAddresses()
	{
		ArrayList<String> macs = new ArrayList<>();
		try
		{
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics != null && nics.hasMoreElements())
			{
				NetworkInterface nic = nics.nextElement();
				// Loopback and virtual interfaces are skipped, as are interfaces with no hardware
				// address.
				if (nic.isLoopback() || nic.isVirtual()) continue;
				byte[] mac = nic.getHardwareAddress();
				if (mac == null || mac.length == 0) continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) sb.append(String.format("%02X", b));
				macs.add(sb.toString());
			}
		}
		catch (Exception e)
		{
			Debugger.error("SRHardwareKey: cannot read MAC addresses " + e.getMessage());
		}
		// Interface order is not fixed; sorting keeps the key the same.
		Collections.sort(macs);
		return macs;
	}

	private static String hostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}

	private static byte[] digest(String text)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			// SHA-256 is part of every Java runtime.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first 16 bytes as XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX.
	 */
	private static String format(byte[] hash)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++)
		{
			// A dash goes before every even byte index after 0, so 16 bytes give 7 dashes between
			// 8 groups; for example, bytes AB 01 CD 02 start as "AB01-CD02".
			if (i > 0 && i % 2 == 0) sb.append('-');
			sb.append(String.format("%02X", hash[i]));
		}
		return sb.toString();
	}
}
