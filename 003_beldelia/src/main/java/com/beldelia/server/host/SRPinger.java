/*
 * Checks whether a TCP port of a host accepts a connection, keeping the reason for the last result
 * in status, which is volatile so other threads can read it.
 */
package com.beldelia.server.host;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP reachability check of a host port. ping() returns 1 when the port accepts a connection, 2
 * when it does not (status then holds the reason) and 0 when there is nothing to check (no host
 * name or no port).
 */
public class SRPinger
{
	private static final byte NONE = 0;
	private static final byte OPEN = 1;
	private static final byte CLOSED = 2;

	private final int timeout;
	public volatile String status = "";

	public SRPinger(int timeout)
	{
		this.timeout = timeout;
	}

	public byte ping(String host, int port)
	{
		// A blank host or a port outside 1 to 65535 gives NONE without touching the network.
		if (host == null || host.isBlank() || port < 1 || port > 65535)
		{
			status = "No host or port to check";
			return NONE;
		}
		// The socket is closed by try-with-resources on both the success and the failure path.
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, port), timeout);
			status = "";
			return OPEN;
		}
		catch (Exception e)
		{
			status = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
			return CLOSED;
		}
	}
}
