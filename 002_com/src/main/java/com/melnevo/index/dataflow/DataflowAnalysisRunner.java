/*
 * Runs the configured dataflow analysis on each token element whose language the heuristic factory
 * supports, once per control flow graph stored under "CFGs". Each graph gets a new analysis and
 * filter list, built from the analysis type, the element's language and the config. The analysis
 * then records its results and findings through its own analyze call. A failure on one graph is
 * logged, and the loop moves on to the next graph.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.List;

import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioKey;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.sourcecode.dataflow.ControlFlowGraph;
import org.solmerio.engine.sourcecode.dataflow.DataflowConfiguration;
import org.solmerio.engine.sourcecode.dataflow.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Runs a dataflow analysis and creates findings.
 */
@ASolmeRioProcessor(description = "Runs a dataflow analysis and creates findings.")
public class DataflowAnalysisRunner extends
		ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** The dataflow findings. */
	@ASolmeRioKey(description = "The dataflow findings.",
            type = "org.solmerio.engine.commons.findings.FindingsList")
    public static final String DATA_FLOW_FINDINGS_KEY = "Dataflow Findings";

	/** Configures the dataflow analysis. */
	@ASolmeRioFieldParameter(parameter = "config", attribute = "object", description = "The configuration of the dataflow heuristics.", optional = false)
	public DataflowConfiguration config;

	/** The analysis that is being executed. */
	@ASolmeRioFieldParameter(parameter = "analysis", attribute = "type", description = "The analysis that is being executed.")
	public EDataflowAnalysis analysisType;

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) {
		// Elements in unsupported languages are skipped without a log message; missing graphs,
		// below, are warned about.
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		List<ControlFlowGraph> cfgs = NodeUtils.getTypedList(element,
				"CFGs", ControlFlowGraph.class);
		// Only a null list counts as missing; an empty list simply runs no analyses.
		if (cfgs == null) {
			getLogger()
					.warn("Did not find any control flow graphs on element "
							+ element.getUniformPath()
							+ ". Ignoring this element completely.");
			return;
		}

		for (ControlFlowGraph cfg : cfgs) {
			try {
				// A new analysis and filter list are built for every graph, so no instance state
				// carries over from one method to the next.
				IDataflowAnalysis analysis = analysisType
						.createAnalysis();
				List<IFalsePositiveFilter> filters = DataflowFalsePositiveFilterFactory
						.createFilters(analysisType, element.getLanguage(),
								config);

				analysis.analyze(element, cfg, filters, getLogger());
			} catch (SolmeRioException | RuntimeException e) {
				// Runtime exceptions are caught too, so a crash in one method's analysis is logged
				// and the remaining graphs of the element still run.
				getLogger().error(
						"Data flow analysis " + analysisType + " failed badly"
								+ " in element " + element.getUniformPath()
								+ ", method " + cfg.getMethodName(), e);
			}
		}
	}

	/** {@inheritDoc} */
	protected String[] getKeys() {
		// An empty array is returned; FindingsCreatorBase attaches findings under
		// DATA_FLOW_FINDINGS_KEY instead.
		return new String[0];
	}
}
