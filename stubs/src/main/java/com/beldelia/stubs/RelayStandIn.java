/*
 * Stand-in for the monitoring center's relay, to which the server's RemoteConnector keeps a TLS 1.3
 * connection (Manager's remote host, port 9350). It listens on 127.0.0.1 with its own self-signed
 * certificate (StandInTls), takes the connection, reads the HELLO, then sends remoteping,
 * remotestatus and one routed API call as the center would, and prints what came back. Afterwards it
 * pings every minute so the connection stays up; when the server closes it, it waits for the next
 * one. It reads frames as they come and closes its side when the server closes. Frames: the server sends int length + UTF-8, the
 * relay sends writeUTF text; a message is a JSON object of arrays
 * {"command":["api"],"requestID":[n],"username":["user"],"op":["..."],...}.
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" com.beldelia.stubs.RelayStandIn PORT KEYFILE [API k=v ...]
 *
 * and start the server with -Dbeldelia.remoteHost=127.0.0.1 -Dbeldelia.remotePort=PORT
 * -Djavax.net.ssl.trustStore=KEYFILE-trust.p12 -Djavax.net.ssl.trustStorePassword=standin
 */
package com.beldelia.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLServerSocket;

/**
 * A daemon reader thread started by accept drains the length-prefixed frames into a queue, and
 * each reply is taken from that queue, so send returns whatever frame comes next. When reading
 * fails, the reader queues the CLOSED marker, which is matched by reference; poll turns it into an
 * EOFException, and next turns 60 s of silence into an InterruptedIOException. accept and send are
 * synchronized and share the socket and output stream, so a new accept first closes the previous
 * connection.
 */
public final class RelayStandIn implements AutoCloseable {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String CLOSED = new String("closed");

	private final SSLServerSocket server;
	private final AtomicLong requestId = new AtomicLong(1000);
	private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
	private Socket socket;
	private DataOutputStream out;

	private RelayStandIn(SSLServerSocket server) {
		this.server = server;
	}

	public static void main(String[] args) throws Exception {
		RelayStandIn relay = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Relay stand-in on port " + relay.port() + ", waiting for the server");
		String[] call = new String[args.length > 2 ? 2 * (args.length - 3) : 0];
		for (int i = 3; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			call[2 * (i - 3)] = kv[0];
			call[2 * (i - 3) + 1] = kv.length > 1 ? kv[1] : "";
		}
		while (true) {
			try {
				System.out.println("<- " + relay.accept(0));
				System.out.println("<- " + relay.send("remoteping"));
				System.out.println("<- " + relay.send("remotestatus"));
				if (args.length > 2) System.out.println("<- " + relay.send(args[2], call));
				while (true) {
					String frame = relay.poll(60000);
					System.out.println("<- " + (frame != null ? frame : relay.send("remoteping")));
				}
			} catch (IOException e) {
				System.out.println("Connection closed: " + e + "; waiting for the server again");
			}
		}
	}

	/** Listens on 127.0.0.1 (port 0 = a free one) with TLS 1.3 only. */
	public static RelayStandIn start(int port, String keyFile) throws Exception {
		SSLServerSocket server = (SSLServerSocket) StandInTls.server(keyFile).getServerSocketFactory().createServerSocket(port, 5,
				InetAddress.getLoopbackAddress());
		server.setEnabledProtocols(new String[] { "TLSv1.3" });
		return new RelayStandIn(server);
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Waits for the server's connection (timeout 0 = no limit) and returns its first frame, the HELLO. */
	public synchronized String accept(int timeoutMs) throws IOException {
		server.setSoTimeout(timeoutMs);
		if (socket != null) socket.close();
		Socket s = server.accept();
		socket = s;
		frames.clear();
		out = new DataOutputStream(s.getOutputStream());
		// frames are read as they come, as the center does; a closed connection is closed here too
		Thread reader = new Thread(() -> {
			try (DataInputStream in = new DataInputStream(s.getInputStream())) {
				while (true) frames.add(read(in));
			} catch (IOException e) {
				frames.add(CLOSED);
				try {
					s.close();
				} catch (IOException ignored) {
				}
			}
		}, "RelayStandIn");
		reader.setDaemon(true);
		reader.start();
		return next();
	}

	/**
	 * Sends a message with the next request id as the user "relay" (params: name, value, ...) and
	 * returns the next frame the server sends.
	 */
	public synchronized String send(String command, String... params) throws IOException {
		ObjectNode message = JSON.createObjectNode();
		message.putArray("command").add(command);
		message.putArray("requestID").add(requestId.incrementAndGet());
		message.putArray("username").add("relay");
		for (int i = 0; i + 1 < params.length; i += 2) message.putArray(params[i]).add(params[i + 1]);
		System.out.println("-> " + message);
		out.writeUTF(message.toString());
		out.flush();
		return next();
	}

	/** The next frame from the server, null when none comes in the time; EOFException once it closed the connection. */
	public String poll(long ms) throws IOException {
		try {
			String frame = frames.poll(ms, TimeUnit.MILLISECONDS);
			if (frame == CLOSED) throw new EOFException("The server closed the connection");
			return frame;
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	private String next() throws IOException {
		String frame = poll(60000);
		if (frame == null) throw new InterruptedIOException("No frame from the server in 60 s");
		return frame;
	}

	private static String read(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0 || length > 16 << 20) throw new IOException("Bad frame length " + length);
		return new String(in.readNBytes(length), StandardCharsets.UTF_8);
	}

	@Override
	public synchronized void close() throws IOException {
		if (socket != null) socket.close();
		server.close();
	}
}
