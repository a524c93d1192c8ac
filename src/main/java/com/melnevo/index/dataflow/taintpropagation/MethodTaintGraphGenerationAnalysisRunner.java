/*
 * Keeps per-method taint graphs and the related findings in step with each content delta. Entries
 * for deleted paths are removed first; then a dataflow CFG constructor attaches control flow
 * graphs to every added or changed element, and each graph is either rejected by
 * CfgComplexityFilter or handed to a fresh MethodTaintGraphGenerationAnalysis. Rejected or aborted
 * methods become findings, gathered per uniform path in the shared findings map and written to the
 * findings index only after all elements are done. Graph entries of methods that no longer exist
 * in a changed element are pruned after that element is analyzed.
 */
package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.FindingCategory;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.CFGConstructor;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenElementUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes CFGs for all the executables within the input elements (using dataflow CFGConstructor).
 * Starts the analysis for the method taint graphs.
 */
@ASolmeRioProcessor(description = "Processor that generates MethodTaintGraphs for all executables in an element")
public class MethodTaintGraphGenerationAnalysisRunner extends ContentIndexInputProcessorBase {

	/**
	 * The "partition" key in the findings index used to persist findings.
	 */
	public static final String FINDINGS_PARTITION = "FailedMethodTaintGraphGenerationFindings";
	/**
	 * Finding group under the "Dataflow" category that createFinding attaches every finding of
	 * this processor to.
	 */
	public static final String FINDINGS_GROUP = "Taint Graph Generation";
	/**
	 * Filled by createFinding with one list per uniform path and written to FINDINGS_PARTITION
	 * once at the end of process.
	 */
	Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();

	@ASolmeRioFieldParameter(parameter = "method-taint-graph-barrier", attribute = "rw-index", description = "")
	public MethodTaintGraphBarrierIndex barrierIndex;

	@ASolmeRioFieldParameter(parameter = "method-taint-graphs", attribute = "rw-index", description = "")
	public MethodTaintGraphIndex methodTaintGraphIndex;

	@ASolmeRioFieldParameter(parameter = "method-calls", attribute = "rw-index", description = "")
	public MethodCallIndex methodCallIndex;

	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "")
	public FindingsIndex findingsIndex;

	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "")
	public FindingsSchemaIndex findingsSchemaIndex;

	@ASolmeRioFieldParameter(parameter = "inverse-method-calls", attribute = "rw-index", description = "")
	public MethodCallIndex inverseMethodCallIndex;

	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision " +
			"currently processed.")
	public CommitDescriptor commit;

	/**
	 * Passed unchanged to each MethodTaintGraphGenerationAnalysis; as an EnumSet it holds each
	 * option at most once.
	 */
	private final EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);

	@ASolmeRioParameter(name = "taint-analysis-option", description = "A list of options for this step of the analysis.")
	public void addOption(
			@ASolmeRioAttribute(name = "values", description = "option value.") ETaintAnalysisOptions optionName) {
		// Adding an option that is already present has no effect.
		options.add(optionName);
	}

	@Override
	public Void process() throws SolmeRioException {
		// Graph keys have the form path + "#" + method name (see removeGraphsForDeletedMethods),
		// so the "#" suffix removes every method of a deleted path without touching other paths
		// that share its prefix, e.g. deleting "a/B" leaves "a/BC#m".
		List<String> deleted = contentDelta.getDeletedKeysAsStrings().stream().map(name -> name + "#").collect(Collectors.toList());
		methodTaintGraphIndex.removeEntriesStartingWith(deleted);
		// The findings partition is keyed by bare path, so it is cleared with the deleted paths as they are.
		findingsIndex.removeFindings(FINDINGS_PARTITION, contentDelta.getDeletedKeysAsStrings());

		// Only added or changed elements are placed in the scope, so unchanged elements are
		// neither rebuilt nor re-analyzed.
		ITokenResource scope = TokenElementIndexDeltaScope
				.createScope(contentIndex, contentDelta.getAddedOrChangedKeysAsStrings(), false);

		CFGConstructor cfgConstructor = new CFGConstructor();
		// The constructor is initialised and given a dataflow configuration before its root is set
		// and it is run.
		cfgConstructor.init(this.getProcessorInfo());
		cfgConstructor.configuration = new DataflowConfiguration();
		cfgConstructor.setRoot(scope);

		// builds and attaches the control flow graphs to each of the token elements.
		scope = cfgConstructor.process();

		// Elements are listed from the scope returned by the constructor, which is the one
		// carrying the attached CFGs.
		for (ITokenElement element : TokenElementUtils.listTokenElements(scope)) {
			analyzeElement(element);
		}

		// Put the analysis result into the index with the correct commit metadata and write the findings to the
		// findings index.
		barrierIndex.modifyIndex(commit);
		// Each map entry becomes one pair of uniform path and its findings for the partition.
		findingsIndex.setFindings(FINDINGS_PARTITION, new PairList<>(findings), findingsSchemaIndex.getFindingsSchema());

		// Nothing is returned; all results go to the indexes.
		return null;
	}

	/**
	 * Analyse every file and class within an element.
	 *
	 * @param element element to analyze
	 */
	private void analyzeElement(ITokenElement element) {
		// do not analyze elements with no data flow support!
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			// Elements in unsupported languages get no new graphs and no pruning of old ones.
			return;
		}

		// reset the per-method debug information before analyzing the methods of this element
		MethodTaintGraphGenerationAnalysis.debugAnalysisIterationPerMethod.clear();

		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			getLogger().debug("Creating TaintGraphs for element " + element.getName());
		}

		// A null result means no CFGs were attached under "CFGs".
		List<ControlFlowGraph> cfgs = NodeUtils.getTypedList(element, "CFGs", ControlFlowGraph.class);
		if (cfgs == null) {
			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger()
						.warn("Did not find any control flow graphs on element " + element.getUniformPath()
								+ ". Ignoring this element completely.");
			}
			// Returning here also skips removeGraphsForDeletedMethods, so entries already stored
			// for this path are kept.
			return;
		} else {
			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().debug("Got " + cfgs.size() + " CFGs for element " + element.getName());
			}
		}

		for (ControlFlowGraph cfg : cfgs) {
			analyzeControlFlowGraph(element, cfg);
		}

		// clear the value stored under the analysis name so the element does not keep holding it
		element.setValue(MethodTaintGraphGenerationAnalysis.class.getSimpleName(), null);

		// Runs after all CFGs of the element were handled, using the full list, including CFGs
		// rejected as too complex.
		removeGraphsForDeletedMethods(element.getUniformPath(), cfgs);
	}

	/**
	 * Removes index entries of the path whose method has no CFG any more; e.g. with "p#a" and
	 * "p#b" stored and only a CFG for a, "p#b" is removed.
	 */
	private void removeGraphsForDeletedMethods(String uniformPath, List<ControlFlowGraph> changedGraphs) {
		Set<String> changedKeys = changedGraphs.stream().map(cfg -> uniformPath + "#" + cfg.getMethodName()).collect(Collectors.toSet());
		try {
			Set<String> presentKeys = methodTaintGraphIndex.getEntriesStartingWith(uniformPath + "#").stream().map(entry -> entry.getFirst()).collect(Collectors.toSet());

			methodTaintGraphIndex.removeValues(new ArrayList<>(CollectionUtils.differenceSet(presentKeys, changedKeys)));
		} catch (StorageException e) {
			getLogger().error("Failed to delete method taint graphs for deleted methods.", e);
		}
	}

	private void analyzeControlFlowGraph(ITokenElement element, ControlFlowGraph cfg) {
		// Built before the try so the error handler below can log it without further work.
		final String memoryErrorMessage = "Taint propagation analysis failed badly in element "
				+ element.getUniformPath() + ", method " + cfg.getMethodName();
		try {
			// A rejected CFG produces a finding and no taint graph, and analysis stops for this
			// method.
			Optional<String> message = CfgComplexityFilter.getMessageIfTooComplex(cfg);
			if (message.isPresent()) {
				getLogger().warn("ignoring CFG for " + cfg.getMethodName()
						+ " since it is too complex. " + message.get());
				createFinding(element, cfg, message.get());
				return;
			}

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().debug("Creating MethodTaintGraph for method " + cfg.getMethodName());
			}
			// A new analysis object per CFG, so the abort message checked below belongs to this
			// method only.
			MethodTaintGraphGenerationAnalysis analysis = new MethodTaintGraphGenerationAnalysis(methodTaintGraphIndex, commit.getTimestamp(), options);
			analysis.analyze(element, cfg, null, getLogger());
			// The analysis may stop early and report why; that reason is recorded like a
			// complexity rejection.
			if (analysis.analysisAbortMessage.isPresent()) {
				createFinding(element, cfg, analysis.analysisAbortMessage.get());
			}
		} catch (Exception e) {
			getLogger()
					.error("Taint propagation analysis failed badly in element "
							+ element.getUniformPath() + ", method " + cfg.getMethodName(), e);
		} catch (OutOfMemoryError | StackOverflowError e) {
			getLogger().error(memoryErrorMessage, e);
			throw e;
		}
	}

	private void createFinding(ITokenElement element, ControlFlowGraph cfg, String message) throws SolmeRioException {
		ElementLocation location;
		// Uses the root's tokens as location only for a real, non-empty root; otherwise the
		// finding points at the whole element.
		if (!cfg.getRoot().isSynthetic() && !cfg.getRoot().getTokens().isEmpty()) {
			location = TaintAnalysisUtils.createLocationForTokens(cfg.getRoot().getTokens(), element);
		} else {
			location = new ElementLocation(element.getLocation(), element.getUniformPath());
		}

		// The finding is attached to the report of the element's root node and also kept as
		// IndexFinding for the findings index.
		FindingReport report = NodeUtils.getFindingReport(NodeUtils.getRootNode(element));
		FindingCategory category = report.getOrCreateCategory("Dataflow");
		FindingGroup group = category.getOrCreateFindingGroup(FINDINGS_GROUP);
		IndexFinding finding = new IndexFinding(
				FindingUtils.createAndAttachFinding(group, message, element, location, "Dataflow Findings"));

		// The list is created on the first finding for a path; later findings for the same path
		// are appended to it.
		findings.putIfAbsent(element.getUniformPath(), new ArrayList<>());
		findings.get(element.getUniformPath()).add(finding);
	}
}
