/*
 * Runs the dataflow heuristics on the changed content and writes their findings to a findings
 * index. process scopes a token resource to the added or changed keys of contentDelta and passes
 * it through a chain of sub-processors, each receiving the previous one's output. The chain builds
 * control flow graphs, runs the dead-store analysis and then the null-pointer analysis (each
 * switched by its own flag), and ends with a FindingsIndexSynchronizer. The graph builder and both
 * analyses share the one configuration object.
 */
package com.melnevo.index.dataflow;

import org.solmerio.engine.controlflowgraph.CFGConstructor;
import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexSynchronizer;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/** Processor to run dataflow heuristic analysis */
@ASolmeRioProcessor
public class DataFlowFindingsSynchronizer extends ContentIndexInputProcessorBase {

	/** Configuration for the data flow analysis */
	@ASolmeRioParameterObject
	public DataflowConfiguration configuration = new DataflowConfiguration();

	/** Whether to enable null pointer analysis. Defaults to true. */
	@ASolmeRioFieldParameter(parameter = "enable-null-pointer", attribute = "processor", optional = true)
	public boolean enableNullPointerAnalysis = true;

	/** Whether to enable dead store analysis. Defaults to true. */
	@ASolmeRioFieldParameter(parameter = "enable-dead-store", attribute = "processor", optional = true)
	public boolean enableDeadStoreAnalysis = true;

	/** The index to synchronize the findings to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The index to read the schema from */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	@Override
	public Void process() throws SolmeRioException {
		// Only the added or changed keys of the delta are loaded, so every later step sees just
		// those elements.
		ITokenResource resource = TokenElementIndexDeltaScope.createScope(contentIndex,
				contentDelta.getAddedOrChangedKeysAsStrings(), false);

		CFGConstructor cfgConstructor = new CFGConstructor();
		cfgConstructor.init(getProcessorInfo());
		cfgConstructor.setRoot(resource);
		cfgConstructor.configuration = configuration;
		// The returned resource must replace the old one, because DataflowAnalysisRunner reads
		// each element's graphs from its "CFGs" value and skips, with a warning, any element that
		// has none.
		resource = cfgConstructor.process();

		// If both flags are false, no analysis runs, but the synchronizer below still executes on
		// the resource with its graphs.
		if (enableDeadStoreAnalysis) {
			resource = runDataflowAnalysis(resource, EDataflowAnalysis.DEAD_STORE);
		}
		if (enableNullPointerAnalysis) {
			resource = runDataflowAnalysis(resource, EDataflowAnalysis.NULL_POINTER);
		}

		FindingsIndexSynchronizer findingsSynchronizer = new FindingsIndexSynchronizer();
		findingsSynchronizer.init(getProcessorInfo());
		findingsSynchronizer.setRoot(resource);
		// This matches the key under which DataflowFindingsCreatorBase attaches each finding, so
		// the findings of both analyses are read from one place.
		findingsSynchronizer.readKey = DataflowAnalysisRunner.DATA_FLOW_FINDINGS_KEY;
		findingsSynchronizer.changes = contentDelta;
		findingsSynchronizer.index = findingsIndex;
		findingsSynchronizer.schemaIndex = schemaIndex;
		// Findings from this processor are written to their own partition of the findings index.
		findingsSynchronizer.findingIndexPartition = "dataflow-findings";
		findingsSynchronizer.process();
		
		return null;
	}

	/**
	 * Builds a separate DataflowAnalysisRunner for the given analysis type over the whole resource
	 * and returns its output, which feeds the next step of process.
	 */
	private ITokenResource runDataflowAnalysis(ITokenResource resource, EDataflowAnalysis analysisType)
			throws SolmeRioException {
		DataflowAnalysisRunner deadStoreRunner = new DataflowAnalysisRunner();
		deadStoreRunner.init(getProcessorInfo());
		deadStoreRunner.config = configuration;
		deadStoreRunner.setRoot(resource);
		deadStoreRunner.analysisType = analysisType;
		return deadStoreRunner.process();
	}
}
