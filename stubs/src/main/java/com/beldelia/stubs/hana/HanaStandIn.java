/*
 * Stand-in for an SAP HANA database server and its JDBC driver (type "hdb" of DBGeneric), for runs
 * and tests where no HANA server can run. Each HANA SQL port is an H2 TCP server on that port,
 * serving one in-memory database filled from a data file (an SQL script: the monitoring views and
 * tables the program reads, their rows, and the database users with their passwords). As the JDBC
 * driver (-Dbeldelia.hanaDriver=com.beldelia.stubs.hana.HanaStandIn) it takes jdbc:sap://host:port/
 * and opens that port's database, so wrong passwords, closed ports and SQL errors come from H2.
 *
 *   java -cp ... com.beldelia.stubs.hana.HanaStandIn PORT DATAFILE [PORT DATAFILE ...]
 */
package com.beldelia.stubs.hana;

import org.h2.tools.Server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HanaStandIn implements Driver {

	private static final Pattern URL = Pattern.compile("jdbc:sap://([^:/]+):(\\d+)/?.*");

	public static void main(String[] args) throws SQLException {
		for (int i = 0; i + 1 < args.length; i += 2) {
			start(Integer.parseInt(args[i]), args[i + 1]);
			System.out.println("HANA stand-in on port " + args[i] + " from " + args[i + 1]);
		}
	}

	/**
	 * Fills the port's database from the data file and serves it on the port until the JVM ends.
	 */
	public static void start(int port, String dataFile) throws SQLException {
		Connection c = new org.h2.Driver().connect("jdbc:h2:mem:" + database(port) + ";DB_CLOSE_DELAY=-1;" + KEYWORDS,
				props("STANDIN", UUID.randomUUID().toString()));
		c.createStatement().execute("CREATE ALIAS SECONDS_BETWEEN FOR '" + HanaStandIn.class.getName() + ".secondsBetween'");
		try (PreparedStatement s = c.prepareStatement("RUNSCRIPT FROM ?")) {
			s.setString(1, dataFile);
			s.execute();
		}
		c.close();
		Server.createTcpServer("-tcpPort", "" + port).start();
	}

	/** HANA's SECONDS_BETWEEN(d1, d2): seconds from d1 to d2. */
	public static long secondsBetween(Timestamp from, Timestamp to) {
		// A NULL argument comes in as null and fails here, whereas HANA's SECONDS_BETWEEN gives
		// NULL. Partial seconds are truncated toward zero, so 1.9 s gives 1 and -1.9 s gives -1.
		return (to.getTime() - from.getTime()) / 1000;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches()) return null;
		// Only host and port are taken from the URL. A database name or parameters after the port,
		// which HANA's driver honours, are ignored, and the H2 database of that port is opened.
		Connection c = new org.h2.Driver().connect("jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/mem:"
				+ database(Integer.parseInt(m.group(2))) + ";" + KEYWORDS + ";SCHEMA_SEARCH_PATH=SYS", info);
		return (Connection) hana(c, Connection.class);
	}

	/**
	 * The JDBC object as HANA's driver gives it: a result column's name is its alias (H2 gives the
	 * name of the table column), which the program reads as the column name.
	 */
	private static Object hana(Object target, Class<?> type) {
		return Proxy.newProxyInstance(HanaStandIn.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (target instanceof ResultSetMetaData meta && method.getName().equals("getColumnName"))
				return meta.getColumnLabel((Integer) args[0]);
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Class<?> returned = method.getReturnType();
			return result != null && returned.isInterface() && returned.getPackageName().equals("java.sql") ? hana(result, returned) : result;
		});
	}

	/** HANA's column names KEY and VALUE are words of H2's SQL. */
	private static final String KEYWORDS = "NON_KEYWORDS=KEY,VALUE";

	private static String database(int port) {
		return "hana" + port;
	}

	private static Properties props(String user, String password) {
		Properties p = new Properties();
		p.setProperty("user", user);
		p.setProperty("password", password);
		return p;
	}

	@Override
	public boolean acceptsURL(String url) {
		return URL.matcher(url).matches();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
