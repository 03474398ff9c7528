/*
 * Builds and starts the web server in its constructor. A start failure is only logged, so the
 * caller may hold an object whose server is not running. The HandlerList tries its handlers in
 * order until one marks the request handled. ServerAPIHandlerJetty therefore sees every request
 * first, static files come next, and only requests neither of them handles reach the servlet
 * context. stop() also only logs its errors.
 */
package com.beldelia.server;

import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Utils;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.FileSessionDataStore;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The web server on manager.httpServerPort: the index and updater handler first, then the static
 * files of www/ (no directory listing), then the API servlet under /api/* with sessions kept in
 * www/sessions.
 */
public class JettyHttpServer
{
	public static final String WEB_ROOT = "www";

	private final Server server;

	public JettyHttpServer(Manager manager)
	{
		server = new Server(manager.httpServerPort);

		ResourceHandler files = new ResourceHandler();
		files.setResourceBase(WEB_ROOT);
		files.setDirectoriesListed(false);
		files.setWelcomeFiles(new String[0]);

		ServletContextHandler api = new ServletContextHandler(ServletContextHandler.SESSIONS);
		api.setContextPath("/");
		api.setSessionHandler(sessionHandler());
		ServletHolder servlet = new ServletHolder(new SRServlet(manager));
		// The holder must declare async support before the servlet is allowed to start
		// asynchronous processing.
		servlet.setAsyncSupported(true);
		api.addServlet(servlet, "/api/*");

		HandlerList handlers = new HandlerList();
		handlers.addHandler(new ServerAPIHandlerJetty(manager));
		handlers.addHandler(files);
		handlers.addHandler(api);
		server.setHandler(handlers);

		try
		{
			server.start();
			Debugger.print("Web server is listening on port " + manager.httpServerPort);
		}
		catch (Exception e)
		{
			Debugger.error("Web server cannot start on port " + manager.httpServerPort + ":" + Utils.exception(e));
		}
	}

	private static SessionHandler sessionHandler()
	{
		SessionHandler handler = new SessionHandler();
		DefaultSessionCache cache = new DefaultSessionCache(handler);
		FileSessionDataStore store = new FileSessionDataStore();
		// DefaultSessionCache keeps live sessions in memory, with their data written as files
		// under www/sessions through this store.
		store.setStoreDir(new File(WEB_ROOT, "sessions"));
		cache.setSessionDataStore(store);
		handler.setSessionCache(cache);
		// HttpOnly keeps the session cookie out of reach of page scripts.
		handler.setHttpOnly(true);
		return handler;
	}

	public void stop()
	{
		try
		{
			server.stop();
		}
		catch (Exception e)
		{
			Debugger.error("Web server stop:" + Utils.exception(e));
		}
	}
}
