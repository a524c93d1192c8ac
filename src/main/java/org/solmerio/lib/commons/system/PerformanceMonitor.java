package org.solmerio.lib.commons.system;

/** Measures the time between its creation and {@link #stop()}. */
public class PerformanceMonitor {

	/** Start time (nanoseconds). */
	private final long startTime = System.nanoTime();

	/** Stop time (nanoseconds), or -1 while running. */
	private long stopTime = -1;

	/** Returns a started monitor. */
	public static PerformanceMonitor create() {
		return new PerformanceMonitor();
	}

	/** Stops the monitor (if running) and returns the milliseconds measured. */
	public long stop() {
		if (stopTime < 0) {
			stopTime = System.nanoTime();
		}
		return getMilliseconds();
	}

	/** Returns whether the monitor is stopped. */
	public boolean isStopped() {
		return stopTime >= 0;
	}

	/** Returns the milliseconds measured so far (up to the stop). */
	public long getMilliseconds() {
		long end = stopTime;
		if (end < 0) {
			end = System.nanoTime();
		}
		return (end - startTime) / 1_000_000;
	}

	/** Returns the seconds measured so far (up to the stop). */
	public long getSeconds() {
		return getMilliseconds() / 1000;
	}
}
