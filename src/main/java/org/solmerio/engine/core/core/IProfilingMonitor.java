package org.solmerio.engine.core.core;

/** Monitor that records the time spent in named sections of a processor. */
public interface IProfilingMonitor {

	/** Starts the timer of the given section. */
	void startProfiling(String name);

	/** Stops the timer of the given section. */
	void stopProfiling(String name);
}
