/*
 * Pairs a string key with a long value in public, writable fields.
 */
package com.beldelia.common.data;

public class PairStringLong {
	
	public String key="";
	public long value=0;

	public PairStringLong(String key,long value) {
		this.key=key;
		this.value=value;
	}

}
