/*
 * Holds the text of one log line, never null because null becomes empty.
 */
package com.beldelia.server.logs;

/**
 * One entry (line) of an SAP log or trace file.
 */
public class SRLog
{
	public final String text;

	public SRLog(String text)
	{
		this.text = text == null ? "" : text;
	}
}
