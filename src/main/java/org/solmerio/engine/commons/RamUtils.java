package org.solmerio.engine.commons;

import java.lang.management.ManagementFactory;

/** Checks the memory of the server against the number of its workers. */
public class RamUtils {

	/** Memory the server needs besides its workers, in MB. */
	private static final long BASE_RAM_MB = 1024;

	/** Memory each worker needs, in MB. */
	private static final long RAM_PER_WORKER_MB = 1024;

	/** Returns the -Xmx argument the JVM was started with, or <code>null</code>. */
	public static String getXmxArgument() {
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (argument.startsWith("-Xmx")) {
				return argument;
			}
		}
		return null;
	}

	/** Returns the memory size of the -Xmx argument in MB; without one the maximal heap of this JVM. */
	public static long getRamSizeMB(String xmxArgument) {
		if (xmxArgument == null || xmxArgument.length() <= "-Xmx".length()) {
			return Runtime.getRuntime().maxMemory() / (1024 * 1024);
		}
		String size = xmxArgument.substring("-Xmx".length()).toLowerCase();
		char unit = size.charAt(size.length() - 1);
		long factor = 1;
		if (Character.isLetter(unit)) {
			size = size.substring(0, size.length() - 1);
			factor = switch (unit) {
			case 'k' -> 1024;
			case 'm' -> 1024L * 1024;
			case 'g' -> 1024L * 1024 * 1024;
			case 't' -> 1024L * 1024 * 1024 * 1024;
			default -> 1;
			};
		}
		return Long.parseLong(size) * factor / (1024 * 1024);
	}

	/** Returns whether the memory suffices for the workers. */
	public static boolean hasSufficientRam(int numberOfWorkers, long ramSizeMB) {
		return ramSizeMB >= BASE_RAM_MB + numberOfWorkers * RAM_PER_WORKER_MB;
	}
}
