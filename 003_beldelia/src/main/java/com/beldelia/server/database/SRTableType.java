package com.beldelia.server.database;

import java.util.ArrayList;

/**
 * Tables of one table type (TABLE, VIEW ...) found in a schema: their count and the first names.
 */
public class SRTableType
{
	public final String type;
	public int count;
	public ArrayList<String> tables = new ArrayList<>();

	public SRTableType(String type, int count)
	{
		this.type = type;
		this.count = count;
	}
}
