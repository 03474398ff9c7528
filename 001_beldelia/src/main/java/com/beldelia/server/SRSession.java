package com.beldelia.server;

import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;

public class SRSession extends Session
{
	public SRSession(SessionHandler handler, SessionData data)
	{
		// The session is attached to the given handler. Resident sessions
		// stay held in memory.
		super(handler,data);
		setResident(true);
	}
}
