package org.solmerio.engine.core.core;

/**
 * A processor: set up through its parameters, initialized with its
 * {@link ISolmeRioProcessorInfo}, then run with {@link #process()}.
 */
public interface ISolmeRioProcessor {

	/** Initializes the processor with the information on its environment. */
	void init(ISolmeRioProcessorInfo processorInfo) throws SolmeRioException;

	/** Runs the processor and returns its result. */
	Object process() throws SolmeRioException;
}
