package org.solmerio.lib.commons.logging;

/** Logger that discards all messages. */
public class NoOpLogger implements ILogger {

	/** {@inheritDoc} */
	@Override
	public void debug(Object message) {
		// discarded
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message, Throwable throwable) {
		// discarded
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message) {
		// discarded
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message, Throwable throwable) {
		// discarded
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message) {
		// discarded
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message, Throwable throwable) {
		// discarded
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message) {
		// discarded
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message, Throwable throwable) {
		// discarded
	}
}
