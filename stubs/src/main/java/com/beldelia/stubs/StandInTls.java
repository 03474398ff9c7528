/*
 * The self-signed certificate of the TLS stand-ins (monitoring-center relay, update server,
 * vCenter). At the first start a key store FILE.p12 is made with the JDK's keytool (name
 * localhost, IP 127.0.0.1), and beside it FILE-trust.p12 holding only the certificate. The run
 * trusts the stand-ins through the JVM's standard properties:
 *
 *   -Djavax.net.ssl.trustStore=FILE-trust.p12 -Djavax.net.ssl.trustStorePassword=standin
 */
package com.beldelia.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * server always calls trustStore first, so asking for a server context also creates both stores.
 * keytool runs as a child process of the running JDK, with PKCS12 and the shared password appended
 * to its arguments, and a non-zero exit throws with its output.
 */
public final class StandInTls {
	public static final String PASSWORD = "standin";

	private StandInTls() {
	}

	/** The trust store beside the key store FILE.p12, both made when missing. */
	public static synchronized String trustStore(String file) throws Exception {
		String keys = file + ".p12", trust = file + "-trust.p12", cert = file + ".cer";
		if (!new File(keys).isFile()) {
			keytool("-genkeypair", "-keystore", keys, "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=DNS:localhost,IP:127.0.0.1");
			new File(trust).delete();
		}
		if (!new File(trust).isFile()) {
			keytool("-exportcert", "-keystore", keys, "-alias", "standin", "-file", cert);
			keytool("-importcert", "-noprompt", "-keystore", trust, "-alias", "standin", "-file", cert);
		}
		return new File(trust).getAbsolutePath();
	}

	/** A server context with the key store FILE.p12. */
	public static SSLContext server(String file) throws Exception {
		trustStore(file);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file + ".p12")) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		command.addAll(List.of(args));
		command.addAll(List.of("-storetype", "PKCS12", "-storepass", PASSWORD));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
	}
}
