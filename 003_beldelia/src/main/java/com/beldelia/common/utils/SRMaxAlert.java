/*
 * Plain holder: callers compare and overwrite the fields themselves, and nothing here keeps the
 * maximum.
 */
package com.beldelia.common.utils;

/**
 * Tracks the highest alert type seen over several sources: the type, the source that caused it
 * and its value. Type 0 means no alert.
 */
public class SRMaxAlert {

	public byte type = 0;
	public String source = "";
	public long value = 0;
}
