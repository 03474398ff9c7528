/*
 * Contract for a viewer window: accept log entries and show a status line.
 */
package com.beldelia.server.viewer;

import com.beldelia.common.database.SRLogEntry;

public interface FrameBase {

	public void log(SRLogEntry log);
	public void status(String status, boolean success);

}
