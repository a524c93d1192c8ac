package org.solmerio.lib.commons.concurrent;

/** Utility methods for threads. */
public class ThreadUtils {

	/**
	 * Sleeps for the given milliseconds. An interrupt ends the sleep early and
	 * keeps the thread's interrupt flag set.
	 */
	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
