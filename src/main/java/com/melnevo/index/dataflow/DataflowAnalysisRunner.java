/*
 * Runs one kind of dataflow analysis over every control flow graph of each element and lets that
 * analysis attach its findings. analyzeElement skips elements whose language has no dataflow
 * heuristics and reads the element's "CFGs" list. For each graph, it creates an analysis and its
 * false-positive filters from analysisType, the element's language and config, then calls analyze.
 * A failure in one graph is logged, and the loop moves on to the next graph.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.List;

import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioKey;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Runs a dataflow analysis.
 */
@ASolmeRioProcessor(description = "Runs a dataflow analysis and creates findings.")
public class DataflowAnalysisRunner extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** Key for the dataflow findings. */
	@ASolmeRioKey(description = "The dataflow findings.", type = "org.solmerio.engine.commons.findings.FindingsList")
	public final static String DATA_FLOW_FINDINGS_KEY = "Dataflow Findings";

	/** The dataflow configuration. */
	@ASolmeRioFieldParameter(parameter = "config", attribute = "object", description = "The configuration of the dataflow heuristics.", optional = false)
	public DataflowConfiguration config;

	/** The analysis to run. */
	@ASolmeRioFieldParameter(parameter = "analysis", attribute = "type", description = "The analysis that is being executed.")
	public EDataflowAnalysis analysisType;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void analyzeElement(ITokenElement element) {
		// Unsupported languages return without any log message, unlike elements that lack graphs.
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		List<ControlFlowGraph> fileCFGs = NodeUtils.getTypedList(element, "CFGs",
				ControlFlowGraph.class);
		// A null list means no graphs were attached. An empty list passes this check, and the loop
		// then does nothing and logs no warning.
		if (fileCFGs == null) {
			getLogger().warn("Did not find any control flow graphs on element " + element.getUniformPath()
					+ ". Ignoring this element completely.");
			return;
		}
		for (ControlFlowGraph cfg : fileCFGs) {
			try {
				IDataflowAnalysis specificAnalysis = analysisType.createAnalysis();
				// The analysis type is passed in, so each analysis gets filters chosen for it as
				// well as for the language.
				List<IFalsePositiveFilter> filters = DataflowFalsePositiveFilterFactory.createFilters(analysisType,
						element.getLanguage(), config);
				// Analyses built on DataflowAnalysisBase only log a warning and report no findings
				// when a graph exceeds the iteration or time limit. That path returns normally and
				// never reaches the catch below.
				specificAnalysis.analyze(element, cfg, filters, getProcessorInfo().getLogger());
			} catch (SolmeRioException | RuntimeException e) {
				// RuntimeException is caught as well, so one failing method stops neither the
				// remaining graphs of this element nor later elements. Findings already attached
				// for earlier graphs remain.
				getLogger().error("Data flow analysis " + analysisType + " failed badly in element "
						+ element.getUniformPath() + ", method " + cfg.getMethodName(), e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		// No keys are declared here. The findings creators attach findings through finding groups
		// under DATA_FLOW_FINDINGS_KEY.
		return new String[0];
	}
}
