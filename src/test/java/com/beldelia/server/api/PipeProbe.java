/*
 * Acts as a minimal probe that connects from a chosen loopback address to the server's probe port,
 * so the server sees that address as the probe's host. The constructor sends the hello frame and
 * starts the thread. run() then answers requests shaped as "id|command" until the socket closes.
 * Commands beginning "pipe|nr;" have their body posted over HTTP to a web service on the same
 * address, picked from nr. Every other command gets a fixed error reply. Each reply echoes the
 * request id so the server can match it.
 */
package com.beldelia.server.api;

import com.beldelia.common.utils.Crypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * The least of a probe for the tests: says hello as host {address} from that loopback address and
 * forwards "pipe|nr;xml" to the SAP web services stand-in on the same address; other commands get an error.
 */
final class PipeProbe extends Thread {
	private final Socket socket;
	private final String address;

	PipeProbe(int probePort, String address) throws Exception {
		this.address = address;
		// Binding the local side to address makes the connection come from that loopback address,
		// which is how the server tells which host this probe is.
		socket = new Socket(InetAddress.getLoopbackAddress(), probePort, InetAddress.getByName(address), 0);
		long time = System.currentTimeMillis();
		// The token is built from the current time and the host details, and the hello carries
		// that same time as requesttime.
		String token = Crypto.encrypt(time + 1381579, address + "_" + address + "_Linux_sap_" + time);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// The hello frame is a long 0, a byte 0, and then the JSON as a modified-UTF string.
		out.writeLong(0);
		out.writeByte(0);
		out.writeUTF("{\"CMD\":\"hello\",\"hostname\":\"" + address + "\",\"ip\":\"" + address + "\",\"os\":\"Linux\",\"username\":\"sap\",\"requesttime\":"
				+ time + ",\"token\":\"" + token + "\",\"version\":\"1\"}");
		// A daemon thread, so that an open probe never keeps the JVM alive after the tests finish.
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		HttpClient http = HttpClient.newHttpClient();
		try (DataInputStream in = new DataInputStream(socket.getInputStream()); DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			while (true) {
				String message = in.readUTF();
				int bar = message.indexOf('|');
				// Messages with id 0 get no reply.
				if (message.startsWith("0|"))
					continue;
				String command = message.substring(bar + 1);
				String reply = "{\"success\":false,\"error\":\"not served by the test probe\"}";
				if (command.startsWith("pipe|")) {
					String nr = command.substring(5, command.indexOf(';'));
					// nr 99 maps to port 1128. Any other nr maps to "5" + nr + "13", so nr "00"
					// becomes port 50013.
					String url = "http://" + address + ":" + (nr.equals("99") ? "1128/SAPHostControl" : "5" + nr + "13/SAPHostAgent");
					reply = http.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(command.substring(command.indexOf(';') + 1))).build(),
							HttpResponse.BodyHandlers.ofString()).body();
				}
				byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
				// The reply frame is the request id, a byte 1, the length in bytes, and the UTF-8
				// body.
				out.writeLong(Long.parseLong(message.substring(0, bar)));
				out.writeByte(1);
				out.writeInt(bytes.length);
				out.write(bytes);
				out.flush();
			}
		} catch (Exception e) {
			// the server closed the connection
		}
	}
}
