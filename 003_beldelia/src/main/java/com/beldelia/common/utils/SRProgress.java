/*
 * Mutable record whose fields are read and written directly by whoever drives and shows the step;
 * nothing here checks the range of value.
 */
package com.beldelia.common.utils;

/**
 * Progress of one step: a text, a value (percent) and a status code. The status starts at 0; the
 * owner sets it (e.g. 1 running, 50 loaded, 99 done, 9 failed).
 */
public class SRProgress {

	public String text;
	public double value;
	public int status = 0;

	public SRProgress(String text, double value) {
		this.text = text;
		this.value = value;
	}
}
