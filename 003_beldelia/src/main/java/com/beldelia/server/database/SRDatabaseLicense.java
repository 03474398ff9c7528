package com.beldelia.server.database;

/**
 * License state of a monitored database. checked turns true after the license was read from the
 * database; error() records a failed read and marks the license as not checked, so it is read
 * again.
 */
public abstract class SRDatabaseLicense
{
	public volatile boolean valid = false;
	public volatile boolean checked = false;
	private volatile String errorText = "";

	public void error(String text)
	{
		errorText = text == null ? "" : text;
		checked = false;
	}

	/**
	 * Text for the UI: the last error, or whether the license was read.
	 */
	public String info()
	{
		if (!checked) return errorText.isEmpty() ? "Not checked" : "Error: " + errorText;
		return valid ? "Valid" : "Invalid";
	}
}
