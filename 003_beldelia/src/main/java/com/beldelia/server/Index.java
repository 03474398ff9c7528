/*
 * Each request for the page builds an Index, whose constructor writes the whole reply. It reads
 * the stylesheet and language settings, falls back to defaults when they are empty, and writes a
 * minimal page whose empty root div is left for the UI script to fill.
 */
package com.beldelia.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;

/**
 * Writes the HTML shell of the web UI for "/" and "/index.html": the stylesheet and language of
 * the settings, and the UI script that JSXCreator builds (JSXCreator.SCRIPT).
 */
public class Index
{
	public Index(Manager manager, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String stylesheet = Settings.get("stylesheet");
		// Only an empty value selects style_dark.css; the check expects Settings.get to return a
		// string, not null.
		if (stylesheet.isEmpty())
			stylesheet = "style_dark.css";
		String language = Settings.get("language");
		if (language.isEmpty())
			language = Data.language;

		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html lang=\"").append(language).append("\">\n<head>\n");
		html.append("<meta charset=\"utf-8\">\n");
		html.append("<title>").append(manager.name).append(" ").append(manager.version).append("</title>\n");
		html.append("<link rel=\"stylesheet\" href=\"css/").append(stylesheet).append("\">\n");
		html.append("</head>\n<body>\n<div id=\"root\"></div>\n");
		html.append("<script src=\"").append(JSXCreator.SCRIPT).append("\"></script>\n");
		html.append("</body>\n</html>\n");

		// The content type with its charset is set before getWriter is called, so the writer
		// encodes the page as UTF-8 to match the meta tag.
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().print(html);
		response.getWriter().flush();
	}
}
