/*
 * Callback that RFCRequest invokes from error() and success() when a run ends.
 */
package com.beldelia.server.rfc;

public interface RFCRequestListener {
	public boolean completed(RFCRequest r);
}
