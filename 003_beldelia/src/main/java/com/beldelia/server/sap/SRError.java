/*
 * Immutable record of a check's last error; the constructor turns null parts into empty strings,
 * so readers need no null checks.
 */
package com.beldelia.server.sap;

/**
 * Last error of a check: the exception (class name or short title), its message and a stack
 * trace. Null parts are kept as empty text.
 */
public class SRError
{
	public final String exception;
	public final String message;
	public final String trace;

	public SRError(String exception, String message, String trace)
	{
		this.exception = exception == null ? "" : exception;
		this.message = message == null ? "" : message;
		this.trace = trace == null ? "" : trace;
	}
}
