/*
 * Concatenates the UI sources each time it is constructed. When www/jsx exists, it takes the files
 * ending in .jsx or .js, sorted by path, and writes them to www/scripts/app.js, each preceded by a
 * comment line with its file name, replacing that file. Files.list reads one level only, so
 * subfolders are ignored. A missing source folder leaves any existing script untouched, and any
 * read or write error is only logged.
 */
package com.beldelia.server;

import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Developer aid, run in debug mode: joins the UI sources under www/jsx (*.jsx and *.js, in name
 * order) into the one script the index page loads.
 */
public class JSXCreator
{
	public static final String SOURCES = "www/jsx";
	public static final String SCRIPT = "scripts/app.js";

	public JSXCreator()
	{
		Path sources = Path.of(SOURCES);
		if (!Files.isDirectory(sources))
			return;

		try (Stream<Path> files = Files.list(sources))
		{
			List<Path> parts = files.filter(p -> p.toString().endsWith(".jsx") || p.toString().endsWith(".js"))
					.sorted().collect(Collectors.toList());
			StringBuilder script = new StringBuilder();
			for (Path part : parts)
				script.append("// ").append(part.getFileName()).append('\n').append(Files.readString(part, StandardCharsets.UTF_8)).append('\n');

			Path target = Path.of("www", SCRIPT);
			Files.createDirectories(target.getParent());
			Files.writeString(target, script, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			Debugger.error("JSXCreator:" + Utils.exception(e));
		}
	}
}
