/*
 * All the work happens when the checker is built: the constructor tries to take the lock, then
 * either reports the reason to stderr and the debug log or calls app.start(). The channel and lock
 * are static, so a second checker in the same JVM sees the valid lock and refuses.
 */
package com.beldelia.common.app;

import com.beldelia.common.utils.Debugger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Lets only one instance of an install run. The first instance takes an exclusive lock on
 * data/instance.lock, holds it for the life of the JVM (the OS releases it on exit) and starts
 * the application. A second instance finds the lock taken and does not start.
 */
public class MultiInstanceChecker {

	private static final String LOCK_FILE = "data/instance.lock";

	// Kept for the life of the JVM: closing the channel would release the lock.
	private static FileChannel channel;
	private static FileLock lock;

	public MultiInstanceChecker(SRApp app) {
		String error = acquire();
		if (error != null) {
			String message = app.name + " is not started: " + error;
			System.err.println(message);
			Debugger.error(message);
			return;
		}
		app.start();
	}

	/** Returns null when this JVM holds the lock, otherwise the reason it cannot be taken. */
	private static synchronized String acquire() {
		if (lock != null && lock.isValid()) return "it is already running in this process";
		try {
			File file = new File(LOCK_FILE);
			File folder = file.getParentFile();
			// The path is relative, so the lock sits under the working directory; a missing data
			// folder is created first.
			if (folder != null && !folder.exists() && !folder.mkdirs()) return "cannot create folder " + folder.getAbsolutePath();
			FileChannel ch = new RandomAccessFile(file, "rw").getChannel();
			FileLock l;
			try {
				l = ch.tryLock();
			} catch (OverlappingFileLockException e) {
				l = null;
			}
			if (l == null) {
				// Closing the unused channel keeps a refused start from leaking a file handle.
				ch.close();
				return "another instance is running (" + file.getAbsolutePath() + " is locked)";
			}
			channel = ch;
			lock = l;
			return null;
		} catch (Exception e) {
			return "cannot lock " + LOCK_FILE + ": " + e.getMessage();
		}
	}
}
