package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.dataflow.ControlFlowGraph;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Interface for an analysis that reports findings.
 */
public interface IDataflowAnalysis {

    /**
     * Get the type of this analysis.
     */
    EDataflowAnalysis getType();

	/**
	 * Performs the analysis. If positives are detected, then a finding is
	 * created and linked.
	 * 
	 * @param controlFlowGraph
	 *            The element's control flow graphs this analysis has to be
	 *            performed on.
	 * @param filters
	 *            Filters to apply when creating findings.
	 * @param logger
	 *            The logger to use for warnings during analysis.
	 */
	void analyze(ITokenElement element,
			ControlFlowGraph controlFlowGraph,
			List<IFalsePositiveFilter> filters, ISolmeRioLogger logger)
			throws SolmeRioException;
}
