package org.solmerio.engine.index.run;

import org.apache.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/** Regularly records the memory usage of this process in the {@link ProcessInfoIndex}. */
public class ProcessInfoReporter {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ProcessInfoReporter.class);

	/** The interval between two records. */
	private static final long INTERVAL_MILLIS = 10_000L;

	/** Starts a daemon thread recording the state of the process under the given name. */
	public static void startThread(String processName, ProcessInfoIndex infoIndex) {
		Thread thread = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					infoIndex.recordCurrentState(processName);
				} catch (StorageException e) {
					LOGGER.error("Could not record process info: " + e.getMessage(), e);
				}
				try {
					Thread.sleep(INTERVAL_MILLIS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}, "Process info reporter");
		thread.setDaemon(true);
		thread.start();
	}
}
