/*
 * Callback that receives a finished SAPWSRequest, whether it succeeded or failed.
 */
package com.beldelia.server.network;

public interface SAPWSResponseListener<T> {
	void completed( SAPWSRequest<T> response );
}
