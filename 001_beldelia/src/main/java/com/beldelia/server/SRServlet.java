/*
 * Servlet entry point that wraps each HTTP request in a RequestContainer carrying the manager, the
 * monitor database and any session User. It takes the second path segment as the API target and
 * passes it to APIRouter. Synchronous results are written as UTF-8 HTML with an open CORS header,
 * while requests the router switched to async are answered later through the container.
 */
package com.beldelia.server;

import com.beldelia.common.utils.Debugger;
import com.beldelia.server.api.APIRouter;
import com.beldelia.server.user.User;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.StringTokenizer;

public class SRServlet extends HttpServlet
{
	private static final long serialVersionUID = -6524857664429696727L;
	
	private Manager manager;	
	private APIRouter router;
	
	public SRServlet(Manager manager)
	{		
		this.manager=manager;
		this.router=new APIRouter();
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		String url = request.getRequestURI();

		request.setAttribute(url, url);
		Debugger.print("SRServer Request:"+url);
		
		RequestContainer container  = new RequestContainer();
		container.manager=manager;
		container.db=manager.database;		
		container.request=request;
		container.response=response;
		
		// The id goes into both the request attribute and the response header;
		// RequestContainer.sendResponse compares them to match an async reply.
		container.request.setAttribute("id", container.id);
		response.setHeader("id", ""+container.id);
		
		Object sessionUser = request.getSession().getAttribute("user");
		
		// Only an object of exactly class User is accepted; subclasses are ignored.
		if (sessionUser != null && sessionUser.getClass() == User.class)
		{
			container.setUser((User) sessionUser);
		}
		
		//--- get target
		StringTokenizer tokens = new StringTokenizer(url,"/");
		// A bare "/" yields no tokens, so nothing is written.
		if (!tokens.hasMoreElements())
			return;		

		// The first segment is skipped: "/api/hosts" gives target "hosts", and "/api" gives an
		// empty target.
		tokens.nextToken();

		String target="";

		if (tokens.hasMoreElements())
		{
			target = tokens.nextToken();
		}
		
		String text = router.route(container, target);
		
		//-- log the request target
		if (!target.equals("systems"))
		{
			String op = request.getParameter("op");
			if (op==null)op="";

			Debugger.print("URL:"+url+"  >"+op);
		}
		
		//--async request will not send any response here
		if (container.async)
		{
			return;
		}
		
		response.setContentType("text/html;charset=utf-8");
		response.addHeader("Access-Control-Allow-Origin", "*");    
	    response.setStatus(HttpServletResponse.SC_OK);	    
	    response.getWriter().print(text);
	}	 	 
}
