package com.beldelia.server;

import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;

public class SRSession extends Session
{
	public SRSession(SessionHandler handler, SessionData data)
	{
		// The handler argument is ignored in favour of a new SessionHandler. Resident sessions
		// stay held in memory.
		super(new SessionHandler(),data);
		setResident(true);
	}
}
