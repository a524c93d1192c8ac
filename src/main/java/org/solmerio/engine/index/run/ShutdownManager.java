package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the registered shutdown hooks once, either when the server is shut down
 * through {@link #shutdown(int)} or when the JVM terminates.
 */
public class ShutdownManager {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ShutdownManager.class);

	/** The time the caller of {@link #shutdown(int)} has to finish (e.g. to answer a request). */
	private static final long SHUTDOWN_DELAY_MILLIS = 500;

	/** The singleton instance. */
	private static final ShutdownManager INSTANCE = new ShutdownManager();

	/** The registered hooks. */
	private final List<Runnable> hooks = new ArrayList<>();

	/** Whether the hooks have run. */
	private boolean hooksRun = false;

	/** Constructor. */
	private ShutdownManager() {
		Runtime.getRuntime().addShutdownHook(new Thread(this::runHooks, "Shutdown hooks"));
	}

	/** Returns the singleton instance. */
	public static ShutdownManager getInstance() {
		return INSTANCE;
	}

	/** Registers a hook that is run once at shutdown. */
	public synchronized void addShutdownHook(Runnable hook) {
		hooks.add(hook);
	}

	/** Runs the hooks, if they have not run yet. */
	private void runHooks() {
		List<Runnable> hooksToRun;
		synchronized (this) {
			if (hooksRun) {
				return;
			}
			hooksRun = true;
			hooksToRun = new ArrayList<>(hooks);
		}
		for (Runnable hook : hooksToRun) {
			try {
				hook.run();
			} catch (RuntimeException e) {
				LOGGER.error("Shutdown hook failed: " + e.getMessage(), e);
			}
		}
	}

	/** Shuts the server down with exit code 0. */
	public void shutdown() {
		shutdown(0);
	}

	/**
	 * Runs the shutdown hooks and terminates the JVM with the given exit code, in a thread of its own after a
	 * short delay, so that the caller (e.g. the shutdown service) can still answer.
	 */
	public void shutdown(int exitCode) {
		LOGGER.info("Shutting down with exit code " + exitCode);
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(SHUTDOWN_DELAY_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			runHooks();
			System.exit(exitCode);
		}, "Shutdown");
		thread.start();
	}
}
