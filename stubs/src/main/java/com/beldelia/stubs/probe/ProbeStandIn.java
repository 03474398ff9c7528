// Stand-in for the probe agent, a host program outside this tree (class comment below).
package com.beldelia.stubs.probe;

import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Utils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the BeldeLia probe, the host agent that runs on each monitored machine (not part of
 * this tree). It connects to the server's probe port from a loopback source address of its own,
 * says hello with the token the server checks (com.beldelia.common.utils.Crypto), and answers the
 * server's commands with this machine's figures (ProbeAnswers, through OSHI).
 *
 * Framing (ProbeHandler): the server writes writeUTF texts, "0|ok", "0|accepted|{..}",
 * "0|rejected|text" or "requestId|command"; the probe writes long requestId, byte flag and, for
 * flag 1, int length plus UTF-8 bytes (flag 0: writeUTF). The hello is long, byte, writeUTF(JSON).
 *
 * java -cp ... com.beldelia.stubs.probe.ProbeStandIn --server 127.0.0.1 --port 8300
 *   --source 127.0.0.2 [--name host-name] [--sapws http://127.0.0.1:PORT] [--wrong-token]
 */
public class ProbeStandIn implements Closeable {
	static final String VERSION = "1.0-standin";
	private static final int MAX_REPLY = 2 * 1024 * 1024;

	private final String server, source, name;
	private final int port;
	private final boolean wrongToken;
	private final ProbeAnswers answers;
	private final ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "ProbeStandIn-worker");
		t.setDaemon(true);
		return t;
	});
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private volatile boolean closed = false;

	public ProbeStandIn(String server, int port, String source, String name, String sapws, boolean wrongToken) {
		this.server = server;
		this.port = port;
		this.source = source;
		// The server pings and port-scans the host by its name, so the default name is the
		// source address itself: it resolves to loopback.
		this.name = name == null || name.isBlank() ? source : name;
		this.wrongToken = wrongToken;
		this.answers = new ProbeAnswers(sapws);
	}

	public static void main(String[] args) throws Exception {
		String server = "127.0.0.1", source = "127.0.0.2", name = null, sapws = null;
		int port = 8300;
		boolean wrong = false;
		for(int i = 0; i < args.length; i++) {
			switch(args[i]) {
				case "--server": server = args[++i]; break;
				case "--port": port = Integer.parseInt(args[++i]); break;
				case "--source": source = args[++i]; break;
				case "--name": name = args[++i]; break;
				case "--sapws": sapws = args[++i]; break;
				case "--wrong-token": wrong = true; break;
				default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		while(true) {
			try(ProbeStandIn probe = new ProbeStandIn(server, port, source, name, sapws, wrong)) {
				String first = probe.connect();
				System.out.println("Server: " + first);
				if(first.startsWith("rejected")) System.exit(1);
				probe.readLoop();
			}
			catch(IOException e) {
				System.out.println("Connection: " + e);
			}
			// a real probe keeps trying to reach its server
			Thread.sleep(10000);
		}
	}

	/**
	 * Connects, says hello and returns the server's first control text, e.g. "accepted|{"id":3}"
	 * or "rejected|Incorrect probe token". When accepted, the commands are then answered on a
	 * reader thread (use readLoop() instead to answer on the calling thread).
	 */
	public String connect() throws IOException {
		socket = new Socket();
		socket.bind(new InetSocketAddress(InetAddress.getByName(source), 0));
		socket.connect(new InetSocketAddress(server, port), 10000);
		out = new DataOutputStream(socket.getOutputStream());
		hello();
		in = new DataInputStream(socket.getInputStream());
		String first = control(in.readUTF());
		answers.log(false, "Server: " + first);
		return first;
	}

	public void start() {
		Thread reader = new Thread(() -> {
			try {
				readLoop();
			}
			catch(IOException e) {
				answers.log(true, "Connection closed: " + e.getMessage());
			}
		}, "ProbeStandIn-" + name);
		reader.setDaemon(true);
		reader.start();
	}

	void readLoop() throws IOException {
		while(!closed) {
			String message = in.readUTF();
			int bar = message.indexOf('|');
			long id = Long.parseLong(message.substring(0, bar));
			String command = message.substring(bar + 1);
			if(id == 0) {
				answers.log(false, "Server: " + command);
				continue;
			}
			workers.submit(() -> reply(id, answers.answer(command)));
		}
	}

	private void hello() throws IOException {
		String os = ProbeAnswers.osText(), user = System.getProperty("user.name");
		long time = System.currentTimeMillis();
		String plain = name + "_" + source + "_" + os + "_" + user + "_" + time;
		ObjectNode hello = ProbeAnswers.MAPPER.createObjectNode();
		hello.put("CMD", "hello");
		hello.put("hostname", name);
		hello.put("ip", source);
		hello.put("version", VERSION);
		hello.put("os", os);
		hello.put("username", user);
		hello.put("requesttime", time);
		// --wrong-token salts with another time, as a probe with a stale or forged token would
		hello.put("token", new Crypto().encrpyt(Utils.longtoBytes(time + (wrongToken ? 1 : 1381579)), plain));
		hello.put("vm", ProbeAnswers.virtualMachine());
		out.writeLong(0);
		out.writeByte(0);
		out.writeUTF(hello.toString());
		out.flush();
	}

	private static String control(String message) {
		return message.startsWith("0|") ? message.substring(2) : message;
	}

	private synchronized void reply(long id, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if(bytes.length > MAX_REPLY)
			bytes = ProbeAnswers.error("Reply is larger than " + MAX_REPLY + " bytes").getBytes(StandardCharsets.UTF_8);
		try {
			out.writeLong(id);
			out.writeByte(1);
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
		}
		catch(IOException e) {
			answers.log(true, "Cannot reply to " + id + ": " + e.getMessage());
		}
	}

	@Override
	public void close() {
		closed = true;
		workers.shutdownNow();
		try {
			if(socket != null) socket.close();
		}
		catch(IOException ignored) {
		}
	}
}
