/*
 * Both methods start the process with stderr merged into stdout and the working directory as its
 * folder. They differ in whether the output is collected and the exit awaited. Nothing throws to
 * the caller: every outcome, including a launch exception, becomes a CallResult.
 */
package com.beldelia.common.app;

import com.beldelia.common.utils.CallResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs Windows commands (cmd, net, bat files) from the working directory.
 */
public class WindowsCommandExecuter {

	/** Longest wait for executeWithResponse; "net start/stop" itself gives up after about 30 s. */
	private static final long TIMEOUT_SECONDS = 120;

	/**
	 * Launches the command and returns without waiting for it, for example
	 * ("cmd", "/c", "start", "update.bat"). Error only when the process cannot be started.
	 */
	public static CallResult executeRuntime(String... command) {
		try {
			// The output is discarded, so a chatty child cannot fill a pipe and stall.
			new ProcessBuilder(command)
					.directory(new File("."))
					.redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.start();
			return CallResult.success();
		} catch (Exception e) {
			return CallResult.error("Cannot run " + Arrays.toString(command) + ": " + e.getMessage());
		}
	}

	/**
	 * Runs the command and waits for it. Its output (stdout and stderr) is the message; a non-zero
	 * exit code, a failure to start or a timeout gives an error with that output.
	 */
	public static CallResult executeWithResponse(String... command) {
		Process process = null;
		try {
			process = new ProcessBuilder(command)
					.directory(new File("."))
					.redirectErrorStream(true)
					.start();
			// Closing stdin at once means a command that prompts for input reads end of stream
			// instead of waiting forever.
			process.getOutputStream().close();
			// Output is read on its own thread, so a command that hangs cannot block past the timeout.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			InputStream in = process.getInputStream();
			Thread reader = new Thread(() -> {
				try {
					in.transferTo(buffer);
				} catch (Exception e) {
					// the stream closes when the process is destroyed
				}
			}, "CommandOutputReader");
			reader.setDaemon(true);
			reader.start();
			// For example, a command still running after 120 s is killed and reported as timed
			// out, and its partial output is dropped.
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return CallResult.error("Command timed out: " + Arrays.toString(command));
			}
			// Waits up to 5 s for the reader to drain what remains after the exit; reading the
			// buffer earlier could miss the tail of the output.
			reader.join(5000);
			String output = decode(buffer).trim();
			int code = process.exitValue();
			if (code != 0) {
				// A failing command with no output still gets a message that names its exit code.
				return CallResult.error(output.isEmpty() ? "Command failed with exit code " + code : output);
			}
			return CallResult.success(output);
		} catch (Exception e) {
			if (process != null) process.destroyForcibly();
			return CallResult.error("Cannot run " + Arrays.toString(command) + ": " + e.getMessage());
		}
	}

	/** Decodes the collected output in the platform's native encoding. */
	private static String decode(ByteArrayOutputStream out) {
		// Uses native.encoding when the JVM defines it and sun.jnu.encoding otherwise. The default
		// charset is used when neither is set or when the name is not a known charset.
		String encoding = System.getProperty("native.encoding", System.getProperty("sun.jnu.encoding"));
		Charset cs;
		try {
			cs = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
		} catch (Exception e) {
			cs = Charset.defaultCharset();
		}
		return out.toString(cs);
	}
}
