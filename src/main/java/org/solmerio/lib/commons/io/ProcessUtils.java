package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Runs external processes. */
public class ProcessUtils {

	/** The result of a process run. */
	public static class ExecutionResult {

		/** Standard output. */
		private final String stdout;

		/** Standard error. */
		private final String stderr;

		/** The exit code, or -1 if the process was killed on timeout. */
		private final int exitCode;

		/** Constructor. */
		private ExecutionResult(String stdout, String stderr, int exitCode) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.exitCode = exitCode;
		}

		/** Returns the standard output. */
		public String getStdout() {
			return stdout;
		}

		/** Returns the standard error. */
		public String getStderr() {
			return stderr;
		}

		/** Returns the exit code (-1 if the process was killed on timeout). */
		public int getExitCode() {
			return exitCode;
		}
	}

	/**
	 * Returns a builder that runs the .NET executable with the arguments:
	 * directly on Windows, else with mono.
	 */
	public static ProcessBuilder createDotNetProcessBuilder(String executable, String... arguments) {
		List<String> command = new ArrayList<>();
		if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			command.add("mono");
		}
		command.add(executable);
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command);
	}

	/** Runs the process to its end, writing the input (may be null) to its standard input. */
	public static ExecutionResult execute(ProcessBuilder builder, String input) throws IOException {
		return execute(builder, input, -1);
	}

	/**
	 * Runs the process, writing the input (may be null) to its standard input;
	 * a positive timeout (seconds) kills it when passed.
	 */
	private static ExecutionResult execute(ProcessBuilder builder, String input, int timeoutSeconds)
			throws IOException {
		Process process = builder.start();
		StreamReader stdout = new StreamReader(process.getInputStream());
		StreamReader stderr = new StreamReader(process.getErrorStream());
		stdout.start();
		stderr.start();
		try (OutputStream stdin = process.getOutputStream()) {
			if (input != null) {
				stdin.write(input.getBytes(StandardCharsets.UTF_8));
			}
		}
		try {
			int exitCode;
			if (timeoutSeconds > 0 && !process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				exitCode = -1;
			} else {
				exitCode = process.waitFor();
			}
			stdout.join();
			stderr.join();
			return new ExecutionResult(stdout.getContent(), stderr.getContent(), exitCode);
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for " + builder.command(), e);
		}
	}

	/**
	 * Runs the process (timeout in seconds, none if not positive) and returns
	 * its result; if it can't be started, times out or exits with a non-zero
	 * code, the exception created from the message is thrown.
	 */
	public static <X extends Exception> ExecutionResult executeOrThrow(ProcessBuilder builder, String input,
			int timeoutSeconds, Function<String, X> exceptionFactory) throws X {
		ExecutionResult result;
		try {
			result = execute(builder, input, timeoutSeconds);
		} catch (IOException e) {
			throw exceptionFactory.apply("Could not run " + builder.command() + ": " + e.getMessage());
		}
		if (result.exitCode != 0) {
			throw exceptionFactory.apply("Process " + builder.command() + " failed with exit code " + result.exitCode
					+ ": " + result.stderr);
		}
		return result;
	}

	/** Reads a stream completely in its own thread. */
	private static class StreamReader extends Thread {

		/** The stream. */
		private final InputStream stream;

		/** The content read. */
		private final ByteArrayOutputStream content = new ByteArrayOutputStream();

		/** Constructor. */
		private StreamReader(InputStream stream) {
			this.stream = stream;
			setDaemon(true);
		}

		/** {@inheritDoc} */
		@Override
		public void run() {
			try {
				FileSystemUtils.copy(stream, content);
			} catch (IOException e) {
				// the process ended; what was read is kept
			}
		}

		/** Returns the content read (UTF-8). */
		private String getContent() {
			return new String(content.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
