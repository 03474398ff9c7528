/*
 * Holds the enqueue server statistics returned in an EnqGetStatistic response. Because
 * XmlRootElement names EnqGetStatisticResponse in the urn:SAPControl namespace, an unmarshaller
 * can turn that element into this object without a wrapper class. For owners, arguments and locks
 * there is a group of now, high and max ints followed by a STATECOLOR state. Then come request and
 * error counters, three timing doubles and a replication state.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for EnqStatistic complex type.
 * <p>
 * The EnqGetStatistic response element is of this type, so it is the root element here.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnqStatistic", propOrder = { "ownerNow", "ownerHigh", "ownerMax", "ownerState", "argumentsNow", "argumentsHigh", "argumentsMax", "argumentsState", "locksNow", "locksHigh", "locksMax", "locksState", "enqueueRequests", "enqueueRejects", "enqueueErrors", "dequeueRequests", "dequeueErrors", "dequeueAllRequests", "cleanupRequests", "backupRequests", "reportingRequests", "compressRequests", "verifyRequests", "lockTime", "lockWaitTime", "serverTime", "replicationState" })
@XmlRootElement(name = "EnqGetStatisticResponse", namespace = "urn:SAPControl")
public class EnqStatistic {

	// Element names such as owner-now are not valid Java identifiers, so every field needs an
	// explicit XmlElement name, and that string must keep matching the element. propOrder lists
	// Java field names, so renaming a field also requires the same change in propOrder.
	@XmlElement(name = "owner-now")
	protected int ownerNow;
	@XmlElement(name = "owner-high")
	protected int ownerHigh;
	// ownerNow, ownerHigh and ownerMax arrive as separate ints and nothing here checks that now ≤
	// high ≤ max. A ratio a caller derives, such as 30 now of 300 max giving 10 percent, rests
	// entirely on the server's numbers.
	@XmlElement(name = "owner-max")
	protected int ownerMax;
	// If the reply omits the state element this stays null rather than taking a default color, so
	// readers of ownerState must handle null.
	@XmlElement(name = "owner-state")
	protected STATECOLOR ownerState;
	@XmlElement(name = "arguments-now")
	protected int argumentsNow;
	@XmlElement(name = "arguments-high")
	protected int argumentsHigh;
	@XmlElement(name = "arguments-max")
	protected int argumentsMax;
	@XmlElement(name = "arguments-state")
	protected STATECOLOR argumentsState;
	// The locks group repeats the now, high, max and state pattern used for owners and arguments.
	@XmlElement(name = "locks-now")
	protected int locksNow;
	@XmlElement(name = "locks-high")
	protected int locksHigh;
	@XmlElement(name = "locks-max")
	protected int locksMax;
	@XmlElement(name = "locks-state")
	protected STATECOLOR locksState;
	@XmlElement(name = "enqueue-requests")
	protected int enqueueRequests;
	// Rejects and errors are counted apart from requests. For example, 5 rejects against 1000
	// enqueue requests gives a 0.5 percent reject rate.
	@XmlElement(name = "enqueue-rejects")
	protected int enqueueRejects;
	@XmlElement(name = "enqueue-errors")
	protected int enqueueErrors;
	@XmlElement(name = "dequeue-requests")
	protected int dequeueRequests;
	@XmlElement(name = "dequeue-errors")
	protected int dequeueErrors;
	// All counters are int, so an absent element reads as 0, which cannot be told apart from a
	// real zero count.
	@XmlElement(name = "dequeue-all-requests")
	protected int dequeueAllRequests;
	@XmlElement(name = "cleanup-requests")
	protected int cleanupRequests;
	@XmlElement(name = "backup-requests")
	protected int backupRequests;
	@XmlElement(name = "reporting-requests")
	protected int reportingRequests;
	@XmlElement(name = "compress-requests")
	protected int compressRequests;
	@XmlElement(name = "verify-requests")
	protected int verifyRequests;
	// The three time fields are double, so fractional values in the reply are kept; an absent
	// element gives 0.0.
	@XmlElement(name = "lock-time")
	protected double lockTime;
	@XmlElement(name = "lock-wait-time")
	protected double lockWaitTime;
	@XmlElement(name = "server-time")
	protected double serverTime;
	// This ends the propOrder list. A new mapped field must also be named in propOrder, or JAXB
	// rejects the class when the context is created.
	@XmlElement(name = "replication-state")
	protected STATECOLOR replicationState;

	/**
	 * Gets the value of the ownerNow property.
	 */
	public int getOwnerNow() {
		return ownerNow;
	}

	/**
	 * Gets the value of the ownerHigh property.
	 */
	public int getOwnerHigh() {
		return ownerHigh;
	}

	/**
	 * Gets the value of the ownerMax property.
	 */
	public int getOwnerMax() {
		return ownerMax;
	}

	/**
	 * Gets the value of the ownerState property.
	 */
	public STATECOLOR getOwnerState() {
		return ownerState;
	}

	/**
	 * Gets the value of the argumentsNow property.
	 */
	public int getArgumentsNow() {
		return argumentsNow;
	}

	/**
	 * Gets the value of the argumentsHigh property.
	 */
	public int getArgumentsHigh() {
		return argumentsHigh;
	}

	/**
	 * Gets the value of the argumentsMax property.
	 */
	public int getArgumentsMax() {
		return argumentsMax;
	}

	/**
	 * Gets the value of the argumentsState property.
	 */
	public STATECOLOR getArgumentsState() {
		return argumentsState;
	}

	/**
	 * Gets the value of the locksNow property.
	 */
	public int getLocksNow() {
		return locksNow;
	}

	/**
	 * Gets the value of the locksHigh property.
	 */
	public int getLocksHigh() {
		return locksHigh;
	}

	/**
	 * Gets the value of the locksMax property.
	 */
	public int getLocksMax() {
		return locksMax;
	}

	/**
	 * Gets the value of the locksState property.
	 */
	public STATECOLOR getLocksState() {
		return locksState;
	}

	/**
	 * Gets the value of the enqueueRequests property.
	 */
	public int getEnqueueRequests() {
		return enqueueRequests;
	}

	/**
	 * Gets the value of the enqueueRejects property.
	 */
	public int getEnqueueRejects() {
		return enqueueRejects;
	}

	/**
	 * Gets the value of the enqueueErrors property.
	 */
	public int getEnqueueErrors() {
		return enqueueErrors;
	}

	/**
	 * Gets the value of the dequeueRequests property.
	 */
	public int getDequeueRequests() {
		return dequeueRequests;
	}

	/**
	 * Gets the value of the dequeueErrors property.
	 */
	public int getDequeueErrors() {
		return dequeueErrors;
	}

	/**
	 * Gets the value of the dequeueAllRequests property.
	 */
	public int getDequeueAllRequests() {
		return dequeueAllRequests;
	}

	/**
	 * Gets the value of the cleanupRequests property.
	 */
	public int getCleanupRequests() {
		return cleanupRequests;
	}

	/**
	 * Gets the value of the backupRequests property.
	 */
	public int getBackupRequests() {
		return backupRequests;
	}

	/**
	 * Gets the value of the reportingRequests property.
	 */
	public int getReportingRequests() {
		return reportingRequests;
	}

	/**
	 * Gets the value of the compressRequests property.
	 */
	public int getCompressRequests() {
		return compressRequests;
	}

	/**
	 * Gets the value of the verifyRequests property.
	 */
	public int getVerifyRequests() {
		return verifyRequests;
	}

	/**
	 * Gets the value of the lockTime property.
	 */
	public double getLockTime() {
		return lockTime;
	}

	/**
	 * Gets the value of the lockWaitTime property.
	 */
	public double getLockWaitTime() {
		return lockWaitTime;
	}

	/**
	 * Gets the value of the serverTime property.
	 */
	public double getServerTime() {
		return serverTime;
	}

	/**
	 * Gets the value of the replicationState property.
	 */
	public STATECOLOR getReplicationState() {
		return replicationState;
	}

}
