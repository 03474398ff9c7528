/*
 * Holds one named function's period, next due time and last outcome. compareTo orders by next due
 * time, while equality and hashing use only the name, so a priority queue and a name-keyed map can
 * both hold it.
 */
package com.beldelia.common.sap.rfc;

import java.util.Objects;

public class RFCCustomFM implements Comparable<RFCCustomFM>{

	public String name = "";
	public volatile long period = 0;
	private volatile long nextCallTime  = 0;
	public volatile byte severity = 0;
	public volatile String message = "";
	public volatile String details = "";
	public volatile String info = "";
	
	
	
	public RFCCustomFM(String name, long period){
		this.name = name;
		this.period = period;
		// The first call falls one period after creation, so a period of 60000 is due a minute
		// later.
		nextCallTime = System.currentTimeMillis() + this.period;
	}
	
	public void updateNextCallTime() {
		this.nextCallTime = System.currentTimeMillis() + this.period;
	}

	public void setNewPeriod(long newPeriod) {
		this.period = newPeriod;
		this.nextCallTime = System.currentTimeMillis() + this.period;
	}
	
	@Override
	public int compareTo(RFCCustomFM object) {
		return Long.compare(this.nextCallTime, object.nextCallTime);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		RFCCustomFM that = (RFCCustomFM) o;
		return Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name);
	}

	public String getName() {
		return name;
	}

	public long getPeriod() {
		return period;
	}

	public long getNextCallTime() {
		return nextCallTime;
	}
}
