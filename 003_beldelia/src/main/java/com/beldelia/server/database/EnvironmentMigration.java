/*
 * Adds the hostenvironment column to an existing units table and, when a legacy environment column
 * exists, fills it from that column. update() returns at once if hostenvironment is already
 * present. Otherwise the ALTER and the backfill run in one transaction, which is committed or, on
 * SQLException, rolled back and the exception rethrown; auto-commit is switched back on in every
 * case.
 */
package com.beldelia.server.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class EnvironmentMigration {

	private EnvironmentMigration() {}

	public static boolean update(Connection connection) throws SQLException {
		if (hasColumn(connection, "hostenvironment")) {
			return true;
		}

		boolean hasLegacyEnvironment = hasColumn(connection, "environment");
		// The method refuses to run inside a caller's open transaction, because its own commit or
		// rollback would end that transaction.
		if (!connection.getAutoCommit()) {
			throw new SQLException("Environment migration requires its own transaction");
		}

		connection.setAutoCommit(false);
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate("ALTER TABLE units ADD hostenvironment VARCHAR(3) NOT NULL DEFAULT 'UNK'");
			if (hasLegacyEnvironment) {
				// Legacy values are trimmed and upper-cased before matching: ' prd ' and '2' give
				// PRD, '1' gives DEV, '3' to '5' give QAS, and anything else gives UNK.
				statement.executeUpdate("UPDATE units SET "
						+ "hostenvironment=CASE UPPER(TRIM(CAST(environment AS TEXT))) "
						+ "WHEN '1' THEN 'DEV' WHEN '2' THEN 'PRD' WHEN '3' THEN 'QAS' "
						+ "WHEN '4' THEN 'QAS' WHEN '5' THEN 'QAS' WHEN 'PRD' THEN 'PRD' "
						+ "WHEN 'QAS' THEN 'QAS' WHEN 'DEV' THEN 'DEV' ELSE 'UNK' END");
			}
			connection.commit();
			return true;
		} catch (SQLException exception) {
			connection.rollback();
			throw exception;
		} finally {
			connection.setAutoCommit(true);
		}
	}

	private static boolean hasColumn(Connection connection, String columnName) throws SQLException {
		try (ResultSet columns = connection.getMetaData().getColumns(null, null, "units", columnName)) {
			return columns.next();
		}
	}
}
