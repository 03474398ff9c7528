/*
 * Jetty handler that acts only on "/", "/index.html" and targets containing updater.php, leaving
 * everything else untouched for later handlers. The root and index targets render the page through
 * Index and are marked handled, and updater targets go to SRDownloader inside a RequestContainer.
 */
package com.beldelia.server;

import com.beldelia.common.utils.Debugger;
import com.beldelia.server.updater.SRDownloader;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ServerAPIHandlerJetty extends AbstractHandler 
{
	private Manager manager;
		
	public ServerAPIHandlerJetty(Manager manager)
	{
		this.manager=manager;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		Debugger.print("ServerApiHandlerJetty.handle:"+target);
		// The root paths match case-insensitively, but the updater.php match is case-sensitive.
		if (!target.contains("updater.php") && !target.equalsIgnoreCase("/") && !target.equalsIgnoreCase("/index.html"))
			return;
		
		if (target.equalsIgnoreCase("/") || target.equalsIgnoreCase("/index.html"))
		{
			if (Data.debug)new JSXCreator();
			
			Debugger.print("Index.html is created");
			new Index(manager,baseRequest,request,response);
			baseRequest.setHandled(true);
		}
		else
		{
			RequestContainer container  = new RequestContainer();
			container.manager=manager;
			container.db=manager.database;
			
			container.request=request;
			container.response=response;
			// The container gets baseRequest so a synchronous sendResponse can mark the request
			// handled.
			container.baseRequest=baseRequest;
			
			Debugger.print("ServerAPIHandler Target:"+target);
			
			//--- probe updater
			if (target.contains("updater.php"))
			{
				new SRDownloader(container);
				return;
			}

			baseRequest.setHandled(false);
		}
	}
}
