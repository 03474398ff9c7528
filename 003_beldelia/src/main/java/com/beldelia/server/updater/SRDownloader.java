/*
 * Handles one download request entirely inside the constructor. serve() maps the app parameter to
 * a fixed folder and answers 404 for any other app, then either returns the manifest text or
 * streams one file. manifest() walks the folder, skips _temp files and sorts entries by path, so
 * the text stays the same between calls. sendFile() resolves the requested path against the same
 * root and refuses anything outside it.
 */
package com.beldelia.server.updater;

import com.beldelia.common.utils.Debugger;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;

import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Answers updater.php requests of probes and updaters from the files SRFileUpdater mirrors into
 * www/files/downloads/{updater,probe}/latest/, in the same form as the update host:
 * updater.php?app=Updater|BeldeLiaProbe gives the manifest "file|path|size;file|path|size...",
 * and updater.php?app=...&amp;file=path gives the bytes of that file.
 */
public class SRDownloader
{
	private static final String BASE = "www/files/downloads/";

	private final RequestContainer api;

	public SRDownloader(RequestContainer api)
	{
		this.api = api;
		// The whole response is produced here; the instance keeps no state for later use.
		serve();
	}

	private void serve()
	{
		String folder = folder(Web.getParameterString(api.request, "app"));
		if (folder == null)
		{
			notFound();
			return;
		}
		String file = Web.getParameterString(api.request, "file");
		// An empty file parameter selects the manifest instead of a file.
		if (file.isEmpty()) api.sendResponse(manifest(folder));
		else sendFile(folder, file);
	}

	/**
	 * Download folder of an application, null for an unknown one.
	 */
	private static String folder(String app)
	{
		// Matching is exact and case-sensitive, so any other spelling, such as "updater", is
		// refused.
		switch (app)
		{
			case "Updater": return BASE + "updater/latest";
			case "BeldeLiaProbe": return BASE + "probe/latest";
			default: return null;
		}
	}

	/**
	 * Files below the folder with their sizes, paths relative with '/'. Files still being
	 * downloaded (name ending in _temp) are left out.
	 */
	private static String manifest(String folder)
	{
		// Relative to the working directory; made absolute and normalized so relativize yields
		// clean paths.
		Path root = Paths.get(folder).toAbsolutePath().normalize();
		// A missing folder gives an empty manifest rather than a 404.
		if (!Files.isDirectory(root)) return "";
		ArrayList<SRFile> files = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(root))
		{
			walk.filter(Files::isRegularFile).forEach(p -> {
				// Backslashes become '/', so a Windows path gives the same manifest as a Unix one;
				// for example, sub\a.jar becomes sub/a.jar.
				String path = root.relativize(p).toString().replace('\\', '/');
				if (path.endsWith("_temp")) return;
				try
				{
					files.add(new SRFile(path, Files.size(p)));
				}
				catch (Exception e)
				{
					// removed while listing
				}
			});
		}
		catch (Exception e)
		{
			// A walk error is logged, and the files collected so far are still returned.
			Debugger.error("SRDownloader.manifest " + folder + ": " + e.getMessage());
		}
		// Sorted so the manifest order does not depend on the order of the directory listing.
		files.sort(Comparator.comparing(f -> f.path));
		StringBuilder sb = new StringBuilder();
		for (SRFile f : files)
		{
			if (sb.length() > 0) sb.append(';');
			// Example: a.jar of 10 bytes and lib/b.jar of 20 give
			// "file|a.jar|10;file|lib/b.jar|20".
			sb.append("file|").append(f.path).append('|').append(f.size);
		}
		return sb.toString();
	}

	private void sendFile(String folder, String file)
	{
		Path root = Paths.get(folder).toAbsolutePath().normalize();
		Path target;
		try
		{
			// resolve can throw on a path the file system rejects; that case is answered as not
			// found.
			target = root.resolve(file).normalize();
		}
		catch (Exception e)
		{
			notFound();
			return;
		}
		// Only regular files strictly inside the folder are served.
		if (!target.startsWith(root) || target.equals(root) || !Files.isRegularFile(target) || target.toString().endsWith("_temp"))
		{
			notFound();
			return;
		}
		HttpServletResponse r = api.response;
		try
		{
			r.setStatus(HttpServletResponse.SC_OK);
			r.setContentType("application/octet-stream");
			// The length is set before the body is written, so the client receives a
			// Content-Length that matches the copied bytes.
			r.setContentLengthLong(Files.size(target));
			r.setHeader("Cache-Control", "no-cache");
			OutputStream out = r.getOutputStream();
			Files.copy(target, out);
			out.flush();
		}
		catch (Exception e)
		{
			// Errors after the status is set are only logged, so the client may receive a shorter
			// body than announced.
			Debugger.error("SRDownloader.sendFile " + target + ": " + e.getMessage());
		}
		// Marks the request as handled, when a base request is available, after both success and a
		// logged failure.
		if (api.baseRequest != null) api.baseRequest.setHandled(true);
	}

	private void notFound()
	{
		api.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		if (api.baseRequest != null) api.baseRequest.setHandled(true);
	}
}
