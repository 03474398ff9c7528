/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoBackend;

import java.util.Properties;

/**
 * A named connection target with the properties (jco.client.*) read from the provider. Calls go
 * to the backend registered in Environment; without one no SAP system is reachable.
 */
public class JCoDestination {
	private final String name;
	private final Properties properties;
	private volatile long lastActivity = 0;

	JCoDestination(String name, Properties properties) {
		this.name = name;
		this.properties = (Properties) properties.clone();
	}

	public String getDestinationName() {
		return name;
	}

	public String getUser() {
		return properties.getProperty("jco.client.user", "");
	}

	public String getClient() {
		return properties.getProperty("jco.client.client", "");
	}

	public String getSAPRouterString() {
		return properties.getProperty("jco.client.saprouter", "");
	}

	public String getWebSocketPort() {
		return properties.getProperty("jco.client.wsport", "");
	}

	/**
	 * False once the provider no longer has this destination or hands out other properties for it.
	 */
	public boolean isValid() {
		DestinationDataProvider provider = Environment.getDestinationDataProvider();
		if (provider == null) return false;
		try {
			return properties.equals(provider.getDestinationProperties(name));
		} catch (Exception e) {
			return false;
		}
	}

	/** Logs on to the system; throws if it cannot be reached or refuses the logon. */
	public void ping() throws JCoException {
		backend().logon(copy());
		lastActivity = System.currentTimeMillis();
	}

	public JCoAttributes getAttributes() throws JCoException {
		JCoAttributes attributes = backend().logon(copy());
		lastActivity = System.currentTimeMillis();
		return attributes;
	}

	public JCoRepository getRepository() throws JCoException {
		backend();
		return new JCoRepository(this);
	}

	public JCoDestinationMonitor getMonitor() {
		return () -> lastActivity;
	}

	JCoFunction function(String functionName) throws JCoException {
		JCoFunction function = backend().getFunction(copy(), functionName);
		lastActivity = System.currentTimeMillis();
		return function;
	}

	void execute(JCoFunction function) throws JCoException {
		backend().execute(copy(), function);
		lastActivity = System.currentTimeMillis();
	}

	private Properties copy() {
		return (Properties) properties.clone();
	}

	private JCoBackend backend() throws JCoException {
		JCoBackend backend = Environment.getBackend();
		if (backend == null) {
			throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION,
					"Connect to SAP gateway failed: no SAP system is reachable for destination " + name);
		}
		return backend;
	}
}
