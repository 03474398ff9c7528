/*
 * Creates the SAP audit log table and the audit tracker table when the driver does not report
 * them, and adds columns that older copies of those tables lack. update() stores the JDBC metadata
 * in meta and calls createTables(). createTables() issues CREATE for each missing table, then
 * calls updateColumns(), whose columnExist() and alter() helpers read meta and run ALTER TABLE. A
 * failed CREATE returns false. A failed ALTER or an exception from the column step is printed or
 * ignored, and the result stays true.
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

public class SAPAuditLogsDatabaseCreator
{
	private Database db;
	private HashMap<String, String> tables = new HashMap<>();
	private DatabaseMetaData meta;

	public SAPAuditLogsDatabaseCreator(Database db)
	{
		this.db = db;
	}

	public boolean update()
	{
		try
		{
			meta = db.conn.getMetaData();
			return createTables();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private boolean createTables() throws Exception
	{
		{
			// Log rows are keyed by dt and longhash and stored WITHOUT ROWID, so inserting the
			// same pair twice fails on the key. The statement already contains ins, which
			// updateColumns adds only to older tables.
			String sql = "CREATE TABLE IF NOT EXISTS srsap_audit_logs ( " +
					"sid integer not null, " +
					"hid integer not null, " +
					"iid integer not null, " +
					"scode TEXT, " +
					"inr TEXT, " +
					"ver TEXT, " + "mid TEXT, " + "date integer not null, " + "time integer not null, " +
					"dt integer not null, " +
					"longhash INTEGER NOT NULL, " +
					"caller integer default 0, " + "pid integer default 0, " +
					"ins TEXT, " + "cli TEXT, " + "lgnt TEXT, " +
					"svrt TEXT, " +
					"user TEXT, " +
					"trn TEXT, " + "prg TEXT, " + "trm TEXT, " + "sbctext TEXT, " + "subid TEXT, " + "subclsid TEXT, " +
					"msg TEXT, " +
					"task TEXT, " +
					"alt TEXT, " +
					"alh TEXT, " + "dsrc TEXT, " + "src integer not null, " +
					"svr integer not null, " +
					"params TEXT, " +
					"tm integer not null, " +
					" PRIMARY KEY (dt, longhash)) WITHOUT ROWID;";

			this.tables.put("srsap_audit_logs", sql);
		}
		{
			// One tracker row is kept per sid, hid, iid and minute. duration is already in this
			// statement.
			String sql = "CREATE TABLE IF NOT EXISTS srsap_audit_tracker ( "
					+ "sid integer not null, "
					+ "hid integer not null, "
					+ "iid integer not null, "
					+ "minute integer not null, "
					+ "status integer default 0, "
					+ "logcount integer default 0, "
					+ "retry integer default 0, "
					+ "source integer default 0, "
					+ "updated integer default 0, "
					+ "duration integer default 0, "
					+ "error text, "
					+ "function text, "
					+ "date integer not null, "
					+ "time integer not null, "
					+ " PRIMARY KEY (sid,hid,iid,minute)) WITHOUT ROWID;";

			this.tables.put("srsap_audit_tracker", sql);
		}

		HashMap<String, Boolean> tbls = new HashMap<String, Boolean>();
		ResultSet rs = meta.getTables(null, null, null, null);
		while (rs.next())
		{
			String name = rs.getString("Table_NAME");
			Debugger.print("Table:" + name);
			tbls.put(name, true);
		}

		for (Map.Entry<String, String> entry : this.tables.entrySet())
		{

			String name = entry.getKey();

			if (false == tbls.containsKey(name))
			{

				String tableSQL = entry.getValue();
				QueryResult qr = db.executeStructuralQuery(tableSQL);
				if (qr.error)
				{
					Debugger.error("Cannot create database table:" + name);
					return false;
				}
				Debugger.print("Table Created:" + name);
			}
		}

		try
		{
			this.updateColumns();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	private boolean updateColumns() throws Exception
	{

		// Each row is {table, column, type}. On tables just created above, both columns exist and
		// nothing runs. An older srsap_audit_tracker without duration gets ALTER TABLE
		// srsap_audit_tracker ADD duration integer default 0, and SQLite reads its existing rows
		// as 0.
		String[][] cols = new String[][]
		{
			{"srsap_audit_logs", "ins", "TEXT"},
			{"srsap_audit_tracker", "duration", "integer default 0"},
		};
		for (int i = 0; i < cols.length; i++)
		{
			String[] col = cols[i];
			String table = col[0];
			String name = col[1];
			String type = col[2];
			if (false == columnExist(table, name))
			{
				String sql = "ALTER TABLE " + table + " ADD " + name + " " + type;
				if (false == alter(sql))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * A SQLException is printed and counted as a missing column, so updateColumns attempts the
	 * ALTER.
	 */
	private boolean columnExist(String table, String column)
	{
		try
		{
			ResultSet res = meta.getColumns(null, null, table, column);
			return res.next();

		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private boolean alter(String sql)
	{
		Debugger.print("Alter DB:" + sql);
		QueryResult qr = db.executeStructuralQuery(sql);

		if (qr.error)
		{
			return false;
		}

		return true;
	}

}
