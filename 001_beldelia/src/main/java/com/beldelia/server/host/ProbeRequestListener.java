/*
 * Callback that receives a finished ProbeRequest from the handler thread.
 */
package com.beldelia.server.host;

public interface ProbeRequestListener 
{
	public boolean completed(ProbeRequest request);

}
