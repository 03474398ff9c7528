/*
 * Every method that touches conn is synchronized on the instance, so only one connect, query or
 * close runs at a time per database. The usual path is init() once, then checkConnection() before
 * each round of getData() calls. valid() probes the link; on failure it records the error and
 * closes, so the next checkConnection() reconnects. Errors go through failed() and lost(), which
 * both close first; only a successful connect() clears connectionError and authError together.
 */
package com.beldelia.common.database;

import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.Data;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * JDBC connection to a monitored database. The type code picks the driver, loaded by class name
 * so no driver is needed at compile time: "hdb" (HANA, jdbc:sap://host:port/, the driver named by
 * Data.hanaDriver) and "syb" (ASE through jTDS, jdbc:jtds:sybase://host:port/name).
 * <p>
 * A logon that the database refuses sets authError. While it is set checkConnection() does not
 * log on again (so a wrong password cannot lock the database user); connect() always tries and
 * clears it on success. connectionError holds the last error text, "" when connected.
 */
public class DBGeneric {

	/**
	 * Public and volatile so that isConnected() can read it without the lock; it is null whenever
	 * the connection is closed.
	 */
	public volatile Connection conn;
	public String type = "";
	public String connectionName;
	public volatile String connectionError = "";
	public volatile boolean authError = false;

	private String host = "";
	private int port;
	private String name = "";
	private String user = "";
	private String password = "";
	/**
	 * Set only after a successful logon and cleared first in close(), so isConnected() needs both
	 * this flag and a non-null conn.
	 */
	private volatile boolean connected = false;

	public DBGeneric(String connectionName) {
		this.connectionName = connectionName;
	}

	public DBGeneric(String type, String host, int port, String name, String user, String password) {
		// Builds a one-off instance named "Test" with its connection data set; it stays
		// unconnected until connect() or checkConnection() is called.
		this("Test");
		init(type, host, port, name, user, password);
	}

	public static boolean typeAllowed(String type) {
		return "hdb".equals(type) || "syb".equals(type);
	}

	public static String typeName(String type) {
		if ("hdb".equals(type)) return "Hana";
		if ("syb".equals(type)) return "Sybase";
		return "";
	}

	/**
	 * Sets the connection data. An open connection stays open until the next connect().
	 */
	public synchronized void init(String type, String host, int port, String name, String user, String password) {
		this.type = type == null ? "" : type;
		this.host = host == null ? "" : host;
		this.port = port;
		this.name = name == null ? "" : name;
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
	}

	/**
	 * New credentials or port. A change closes the connection; new credentials also clear authError.
	 */
	public synchronized void updateInfo(String user, String password, int port) {
		user = user == null ? "" : user;
		password = password == null ? "" : password;
		// When only the port differs, the connection closes but authError stays, since the refused
		// password is unchanged. With the same user and a new password, both authError and the
		// connection are cleared.
		boolean credentials = !user.equals(this.user) || !password.equals(this.password);
		if (!credentials && port == this.port) return;
		this.user = user;
		this.password = password;
		this.port = port;
		if (credentials) authError = false;
		close();
	}

	/**
	 * (Re)connects. On failure message is "Authentication failed" or "Cannot connect to database"
	 * and exception the driver's text, which is also kept in connectionError.
	 */
	public synchronized CallResult connect() {
		// Closing first means a failed reconnect never leaves the old connection in use.
		close();
		String driver = driver();
		if (driver == null) return failed("Database type is not supported", "Unknown database type:" + type, false);
		Driver jdbc;
		try {
			// The driver is instantiated and called directly rather than through DriverManager, so
			// it needs no registration.
			jdbc = (Driver) Class.forName(driver).getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			return failed("Cannot connect to database", "JDBC driver not found:" + driver, false);
		}
		try {
			Properties p = new Properties();
			p.setProperty("user", user);
			p.setProperty("password", password);
			conn = jdbc.connect(url(), p);
			// Under the JDBC contract, Driver.connect returns null rather than throwing when the
			// URL is not one the driver handles.
			if (conn == null) return failed("Cannot connect to database", "The driver does not take " + url(), false);
			connected = true;
			authError = false;
			connectionError = "";
			log("Connected " + url() + " user " + user);
			return CallResult.success();
		} catch (SQLException ex) {
			// This is the only path that can set authError to true.
			boolean auth = isAuthFailure(ex);
			return failed(auth ? "Authentication failed" : "Cannot connect to database", text(ex), auth);
		} catch (Exception ex) {
			return failed("Cannot connect to database", text(ex), false);
		}
	}

	/**
	 * Success while the connection is valid; otherwise reconnects, unless a logon was refused
	 * before.
	 */
	public synchronized CallResult checkConnection() {
		if (valid()) return CallResult.success();
		if (authError) {
			CallResult r = CallResult.error("Previous auth error");
			r.exception = connectionError;
			// The stored error text is passed on, so callers see why the earlier logon failed.
			return r;
		}
		return connect();
	}

	/**
	 * Success while the connection is valid. Does not reconnect.
	 */
	public synchronized CallResult healthy() {
		// Unlike checkConnection(), it never reconnects and ignores authError, so a status check
		// cannot trigger a logon.
		if (valid()) return CallResult.success();
		return CallResult.error(connectionError.isEmpty() ? "Database is not connected" : connectionError);
	}

	public boolean isConnected() {
		return connected && conn != null;
	}

	/**
	 * Runs a select with the values bound in order. Not connected, or any error, gives a table
	 * with error set.
	 */
	public synchronized GenericTable getData(String query, Object... values) {
		if (!isConnected()) return GenericTable.error("Database is not connected");
		GenericTable table = new GenericTable();
		table.query = query;
		try (PreparedStatement s = conn.prepareStatement(query)) {
			if (values != null)
				for (int i = 0; i < values.length; i++) {
					// setNull needs an SQL type, and VARCHAR is used for every null. For example,
					// getData(q, "a", null) binds "a" to parameter 1 and NULL to parameter 2.
					if (values[i] == null) s.setNull(i + 1, Types.VARCHAR);
					else s.setObject(i + 1, values[i]);
				}
			try (ResultSet rs = s.executeQuery()) {
				CallResult r = table.setResultset(rs);
				// A failure inside setResultset comes back as a table with its error set, not as
				// an exception.
				if (r.error) return table.setError(r.message);
			}
			return table;
		} catch (Exception ex) {
			log("Query error " + text(ex) + " - " + query);
			// A query error may mean the link dropped. valid() checks this and, when the link is
			// gone, closes it; lost() then overwrites the stored error with the query's own text.
			if (!valid()) lost(text(ex));
			table.exception = ex;
			return table.setError(text(ex));
		}
	}

	public DBGeneric setConnectionError(String error) {
		connectionError = error;
		return this;
	}

	public synchronized void close() {
		connected = false;
		if (conn == null) return;
		try {
			conn.close();
		} catch (Exception ex) {
			log("Close error " + text(ex));
		}
		// Set to null even when closing failed, so the broken object is never reused.
		conn = null;
	}

	public void log(String text) {
		// One daily log per type, host and database name; for example, type hdb, host h1 and an
		// empty name give "database_hdb_h1_".
		SRFileLogger.logDaily("database_" + type + "_" + host + "_" + name, connectionName + " - " + text);
	}

	private String driver() {
		switch (type) {
			case "hdb": return Data.hanaDriver;
			case "syb": return "net.sourceforge.jtds.jdbc.Driver";
			default: return null;
		}
	}

	private String url() {
		if (type.equals("syb")) return "jdbc:jtds:sybase://" + host + ":" + port + "/" + name;
		// Any type other than "syb" gets the hdb form, which ignores name; connect() has already
		// refused unknown types through driver().
		return "jdbc:sap://" + host + ":" + port + "/";
	}

	private boolean valid() {
		if (!isConnected()) return false;
		try {
			// isValid waits at most 10 seconds, and an exception counts as invalid.
			if (conn.isValid(10)) return true;
		} catch (Exception ex) {
		}
		lost("Connection is no longer valid");
		return false;
	}

	private void lost(String error) {
		connectionError = error;
		close();
	}

	private CallResult failed(String message, String exception, boolean auth) {
		close();
		// Only the SQLException branch of connect() passes true, so any other failure leaves
		// checkConnection() free to retry.
		authError = auth;
		connectionError = exception;
		log(message + " " + exception);
		CallResult r = CallResult.error(message);
		r.exception = exception;
		return r;
	}

	/**
	 * SQLState class 28 (invalid authorization); HANA 10 (authentication failed), 414 (password
	 * change required), 416 (user deactivated); ASE 4002 (login failed) and jConnect JZ00L.
	 */
	private boolean isAuthFailure(SQLException ex) {
		String state = ex.getSQLState() == null ? "" : ex.getSQLState();
		if (state.startsWith("28") || state.equals("JZ00L")) return true;
		int code = ex.getErrorCode();
		if (type.equals("hdb")) return code == 10 || code == 414 || code == 416;
		return type.equals("syb") && code == 4002;
	}

	private static String text(Throwable t) {
		// Falls back to the class name, such as "NullPointerException", when the exception has no
		// message.
		return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
	}
}
