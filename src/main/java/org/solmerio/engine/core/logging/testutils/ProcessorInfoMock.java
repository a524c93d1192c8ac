package org.solmerio.engine.core.logging.testutils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Processor info for processors that are run directly, outside of an
 * analysis: hands out the given logger and measures the profiled sections.
 * Shutdown hooks are not run, as there is no run that ends.
 */
public class ProcessorInfoMock implements ISolmeRioProcessorInfo, IProfilingMonitor {

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** Start times of the running sections. */
	private final Map<String, Long> startTimes = new HashMap<>();

	/** Summed durations of the sections in milliseconds. */
	private final Map<String, Long> durations = new HashMap<>();

	/** Constructor. */
	public ProcessorInfoMock(ISolmeRioLogger logger) {
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public ISolmeRioLogger getLogger() {
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	public IProfilingMonitor getProfilingMonitor() {
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public CanonicalFile getTempFile(String prefix, String suffix) throws SolmeRioException {
		try {
			return new CanonicalFile(new File(FileSystemUtils.getTmpDir(), prefix + UUID.randomUUID() + suffix));
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerShutdownHook(Runnable hook, boolean onlyOnFailure) {
		// no run ends, so the hook is never due
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void startProfiling(String name) {
		startTimes.put(name, System.currentTimeMillis());
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void stopProfiling(String name) {
		Long start = startTimes.remove(name);
		if (start != null) {
			durations.merge(name, System.currentTimeMillis() - start, Long::sum);
		}
	}

	/** Returns the summed durations of the sections in milliseconds. */
	public synchronized Map<String, Long> getDurations() {
		return new HashMap<>(durations);
	}
}
