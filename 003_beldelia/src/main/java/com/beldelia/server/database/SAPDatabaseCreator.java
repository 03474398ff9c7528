/*
 * Creates the tables sr_sap_users, sap_suim_authorization_changes, sr_sap_table_lock_white_list
 * and sap_white_list when the connected database does not list them, then adds a
 * passwordcreationdate column to sr_sap_users if it is missing. update() stores the connection's
 * DatabaseMetaData in meta, and createTables() and columnExist() both read it, so update() must
 * run before either of them. createTables() fills the name-to-DDL map and lists the existing
 * tables once. It runs CREATE through executeStructuralQuery for each absent name and returns
 * false at the first failure. Column upgrades run last, and their outcome never changes the
 * returned value.
 */
package com.beldelia.server.database;

import com.beldelia.common.database.Database;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.Debugger;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SAPDatabaseCreator {
	/**
	 * Supplies both the JDBC connection used for metadata and executeStructuralQuery, which runs
	 * every CREATE and ALTER statement.
	 */
	private Database db;
	/**
	 * Maps a table name to its CREATE statement. Each key must match the name inside its DDL,
	 * because keys are compared with the names that metadata reports. A repeated update() puts the
	 * same keys again, so entries are replaced rather than duplicated.
	 */
	private HashMap<String, String> tables = new HashMap<>();
	/**
	 * Null until update() assigns it; createTables and columnExist dereference it.
	 */
	private DatabaseMetaData meta;

	public SAPDatabaseCreator(Database db) {
		this.db = db;
	}

	/**
	 * Returns false when metadata cannot be read, a table cannot be created, or any exception
	 * escapes createTables. Otherwise it returns true, even when a column upgrade failed.
	 */
	public boolean update() {
		try {
			this.meta = db.conn.getMetaData();
			return createTables();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean createTables() throws Exception {

			// Composite primary key (sid,name) with WITHOUT ROWID, which SQLite accepts only with
			// an explicit primary key, so each name appears once per sid.
			tables.put("sr_sap_users",
					"CREATE TABLE IF NOT EXISTS sr_sap_users ( "
							+ "sid integer not null, "
							+ "name TEXT not null, "
							+ "fullname TEXT, "
							+ "surname TEXT, "
							+ "owner TEXT, "
							+ "created integer default 0, "
							+ "modified integer default 0, "
							+ "lastlogindate integer default 0, "
							+ "lastlogintime text, "
							+ "inactivedays integer default 0, "
							+ "type integer default 0, "
							+ "cls text, "
							+ "passwordcreationdate text, "
							+ "lockdate integer default 0, "
							+ "lockreason text, "
							+ "locked integer default 0, "
							+ "validfrom integer default 0, "
							+ "validto integer default 0, "
							+ "valid integer default 0, "
							+ "changed integer default 0, "
							+ "removed integer default 0, "
								+ " PRIMARY KEY (sid,name)) WITHOUT ROWID;");


			// hash is UNIQUE, so the database rejects an insert whose hash is already stored.
			tables.put("sap_suim_authorization_changes",
					"CREATE TABLE IF NOT EXISTS sap_suim_authorization_changes ( "
							+ "id integer PRIMARY KEY, "
							+ "sid integer DEFAULT 0, "
							+ "scode TEXT, "
							+ "sname TEXT, "
							+ "client integer DEFAULT 0, "
							+ "objectclass TEXT, "
							+ "objectid TEXT, "
							+ "changenr TEXT, "
							+ "tm integer, "
							+ "username TEXT, "
							+ "udate TEXT, "
							+ "utime TEXT, "
							+ "tcode TEXT, "
							+ "chindex TEXT, "
							+ "tabname TEXT, "
							+ "valueold TEXT, "
							+ "valuenew TEXT, "
							+ "tabkey TEXT, "
							+ "action TEXT, "
							+ "fieldname TEXT, "
							+ "authfield TEXT, "
							+ "objectname TEXT, "
							+ "hash TEXT UNIQUE,"
							+ " parsed integer default 0, "
							+ "checked integer default 0, "
							+ "blacklisted integer default 0, "
							+ "created integer default 0);");


			tables.put("sr_sap_table_lock_white_list",
					"CREATE TABLE IF NOT EXISTS sr_sap_table_lock_white_list ( "
							+ "id integer PRIMARY KEY, "
							+ "sid integer not null, "
							+ "gname text, "
							+ "garg text, "
							+ "gtarg text, "
							+ "hash TEXT UNIQUE,"
							+ " tm integer default 0);");



			tables.put("sap_white_list",
					"CREATE TABLE IF NOT EXISTS sap_white_list ( "
							+ "sid integer DEFAULT 0, "
							+ "app TEXT, "
							+ "value TEXT, "
							+ "hash TEXT UNIQUE,"
							+ " type integer default 0);");

		// getTables is called with all-null filters, so it reports tables of every catalog, schema
		// and type. Only the names are kept, as map keys.
		HashMap<String, Boolean> existed = new HashMap<>();
		ResultSet rs = meta.getTables(null, null, null, null);
		while (rs.next()) {
			String table = rs.getString("Table_NAME");
			existed.put(table, true);
		}

		// HashMap iteration order is unspecified. If a CREATE fails, which tables were already
		// created can vary, and those tables stay in place.
		for (Map.Entry<String, String> entry : tables.entrySet()) {
			String name = entry.getKey();
			// Absent tables are found by exact, case-sensitive key lookup. If a name differs only
			// in case, the CREATE still runs and IF NOT EXISTS makes it a no-op.
			if (existed.containsKey(name)) continue;
			String query = entry.getValue();
			QueryResult r = db.executeStructuralQuery(query);
			if (r.error) {
				Debugger.error("Cannot create database table:" + name);
				return false;
			}
			Debugger.print("Table Created:" + name);
		}

		// Runs after creation, so newly created tables are checked too. Exceptions are printed and
		// swallowed, and the boolean it returns is not used.
		try {
			updateColumns();
		} catch (Exception e) {
			//ignore updates
			e.printStackTrace();
		}

		return true;
	}

	private boolean updateColumns() throws Exception {
		// Each row is {table, column, SQL type}. passwordcreationdate is already in the CREATE
		// statement, so on a freshly created table columnExist finds it and no ALTER runs.
		String[][] columns = new String[][] { new String[] { "sr_sap_users", "passwordcreationdate", "TEXT" }};

		for (int i = 0; i < columns.length; i++) {
			String[] c = columns[i];
			// Returns false at the first ALTER that fails, and later rows are not tried.
			if (!columnExist(c[0], c[1])) {
				if (!alter("ALTER TABLE " + c[0] + " ADD " + c[1] + " " + c[2])) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean columnExist(String table, String column) {
		try {
			// Uses the table and column as metadata name patterns with null catalog and schema. It
			// returns true when at least one matching column row exists, and false when the lookup
			// throws.
			ResultSet rs2 = meta.getColumns(null, null, table, column);
			return rs2.next();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Logs the statement first, then returns false exactly when executeStructuralQuery marks its
	 * result as an error.
	 */
	private boolean alter(String q) {
		Debugger.print("Alter DB:" + q);
		QueryResult r = db.executeStructuralQuery(q);
		if (r.error) {
			return false;
		}
		return true;
	}
}
