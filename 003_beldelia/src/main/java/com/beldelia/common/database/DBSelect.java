package com.beldelia.common.database;

/**
 * Called by Database.select with the open result, which is closed after the call. The return
 * value is ignored.
 */
public interface DBSelect {

	public boolean completed(QueryResult result);
}
