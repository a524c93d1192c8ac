package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** An interface for a dataflow analysis. */
public interface IDataflowAnalysis {

	/** Analyze the given control flow graph. */
	void analyze(ITokenElement abstractResult, ControlFlowGraph cfg, List<IFalsePositiveFilter> filters,
			ISolmeRioLogger logger) throws SolmeRioException;
}
