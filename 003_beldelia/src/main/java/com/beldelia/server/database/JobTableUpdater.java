/*
 * Creates the srj_jobs table when the driver does not report it, then runs a table of column
 * additions. update() stores the JDBC metadata and calls createTables(). createTables() logs each
 * existing table name, issues CREATE for a missing table and returns false on the first failure.
 * Column additions run afterwards; their failures and exceptions are printed or ignored and never
 * change the true result.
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

public class JobTableUpdater
{
	private Database db;
	private HashMap<String, String> tables = new HashMap<>();
	private DatabaseMetaData meta;

	public JobTableUpdater(Database db)
	{
		this.db = db;
	}

	public boolean update()
	{

		try
		{

			meta = db.conn.getMetaData();
			return this.createTables();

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
			// Rows are keyed by sid, scheduled and hash together and stored WITHOUT ROWID.
			// scheduled and hash are NOT NULL, and a second row with the same three values fails
			// on the key.
			String s = "CREATE TABLE IF NOT EXISTS srj_jobs ( "
					+ "sid integer default 0, "
					+ "hid integer default 0, "
					+ "iid integer default 0, "
					+ "scode TEXT, "
					+ "inr TEXT, "
					+ "jid TEXT, "
					+ "name TEXT, "
					+ "period integer default 0, "
					+ "duration integer default 0, "
					+ "delay integer default 0, "
					+ "scheduled integer not null, "
					+ "started integer default 0, "
					+ "startepoch integer default 0, "
					+ "enddate integer default 0, "
					+ "end integer default 0, "
					+ "endepoch integer default 0, "
					+ "periodic integer default 0, "
					+ "overlapped integer default 0, "
					+ "status TEXT, "
					+ "user TEXT, "
					+ "program TEXT, "
					+ "host TEXT, "
					+ "hash integer not null, "
					+ "saved  integer default 0, "
					+ "removed integer default 0,"
					+ "PRIMARY KEY (sid,scheduled,hash))" + "WITHOUT ROWID;";
			this.tables.put("srj_jobs", s);
		}

		HashMap<String, Boolean> tbls = new HashMap<String, Boolean>();
		ResultSet rs = meta.getTables(null, null, null, null);
		while (rs.next())
		{

			String name = rs.getString("Table_NAME");

			Debugger.print("Job Table:" + name);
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
					return false;
				}
				Debugger.print("Job Table Created:" + name);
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

		// Each row is {table, column, SQL type}. A column the metadata does not report is added
		// with ALTER TABLE, and the first ALTER that fails ends the loop with false.
		String[][] cols = new String[][]
		{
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

	/**
	 * Returns true when getColumns finds the column. A SQLException is printed and reported as
	 * absent, which makes updateColumns attempt the ALTER.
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
}
