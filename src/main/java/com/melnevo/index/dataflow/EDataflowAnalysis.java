package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis;
import com.melnevo.index.dataflow.nullpointer.NullPointerAnalysis;

import java.util.function.Supplier;

/** The dataflow analyses that the {@link DataflowAnalysisRunner} can run on the control flow graphs of an element. */
public enum EDataflowAnalysis {

	/** Finds values stored to variables that are never read afterwards. */
	DEAD_STORE(DeadStoreAnalysis::new),

	/** Finds dereferences of variables that may be null. */
	NULL_POINTER(NullPointerAnalysis::new),

	/**
	 * Builds the taint graphs of methods. Its runner creates the analysis itself, since the analysis needs the taint
	 * graph index and the options.
	 */
	TAINT_GRAPH_GENERATOR(null);

	/** Creates the analysis, or null if the runner cannot create it. */
	private final Supplier<IDataflowAnalysis> factory;

	/** Constructor. */
	private EDataflowAnalysis(Supplier<IDataflowAnalysis> factory) {
		this.factory = factory;
	}

	/** Creates a new instance of the analysis. */
	public IDataflowAnalysis createAnalysis() {
		if (factory == null) {
			throw new UnsupportedOperationException("The " + this + " analysis can not be run by the dataflow runner.");
		}
		return factory.get();
	}
}
