package org.solmerio.engine.core.logging;

import org.apache.log4j.Logger;

/** Logger of a processor: logs to the log4j logger of its class, prefixed with the processor's name. */
public class SolmeRioLogger extends Log4jLoggerBridge {

	/** Name of the processor. */
	private final String processorName;

	/** Constructor. */
	public SolmeRioLogger(String processorName, Class<?> processorClass) {
		super(Logger.getLogger(processorClass));
		this.processorName = processorName;
	}

	/** {@inheritDoc} */
	@Override
	protected Object decorate(Object message) {
		return "[" + processorName + "] " + message;
	}
}
