package org.solmerio.engine.commons;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** Base class for processors: keeps the processor info handed in by {@link #init}. */
public abstract class SolmeRioProcessorBase implements ISolmeRioProcessor {

	/** The processor info. */
	private ISolmeRioProcessorInfo processorInfo;

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) throws SolmeRioException {
		this.processorInfo = processorInfo;
	}

	/** Returns the processor info. */
	protected ISolmeRioProcessorInfo getProcessorInfo() {
		return processorInfo;
	}

	/** Returns the logger of the processor. */
	protected ISolmeRioLogger getLogger() {
		return processorInfo.getLogger();
	}
}
