/*
 * Appends timestamped lines to named text files under a relative logs folder, which therefore lies
 * in the process's working directory. Both entry points build a file name and share write, which
 * creates the folder on demand.
 */
package com.beldelia.common.utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Text log files directly in ./logs: log(name, ..) appends to logs/NAME.txt and logDaily(name, ..)
 * to logs/NAME_yyyyMMdd.txt, one file per day. Each line is "yyyy-MM-dd HH:mm:ss.SSS text". The
 * name is made file-safe (Utils.sanitize). The API lists and pages these files, and the old log
 * remover deletes .txt files untouched for 30 days. A failed write is ignored.
 */
public class SRFileLogger {

	private static final String DIR = "logs";
	private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	public static void log(String name, String text) {
		write(Utils.sanitize(name) + ".txt", text);
	}

	public static void logDaily(String name, String text) {
		// The day in the name is read at the moment of the call, so logDaily("a/b", ..) writes
		// logs/a_b_yyyyMMdd.txt for the current day.
		write(Utils.sanitize(name) + "_" + LocalDateTime.now().format(DAY) + ".txt", text);
	}

	/**
	 * Synchronized so that threads of this process append whole lines one at a time.
	 */
	private static synchronized void write(String fileName, String text) {
		try {
			Path dir = Path.of(DIR);
			Files.createDirectories(dir);
			String line = LocalDateTime.now().format(LINE_TIME) + " " + text + System.lineSeparator();
			Files.writeString(dir.resolve(fileName), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception e) {
			// logging must never break the caller
		}
	}
}
