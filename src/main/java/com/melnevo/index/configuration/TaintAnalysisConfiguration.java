/*
 * Configures the taint-propagation analysis, which is limited to ABAP. The constructor creates one
 * red finding descriptor per sink type and one yellow descriptor for failed graph generation, and
 * puts them into two analysis groups. It adds the experimental options to the taint group only
 * under a taint license, and derives an option set from the boolean fields.
 * registerQualityIndicators publishes the groups. configureProject adds schema entries for the
 * descriptors that are not OFF, rebuilds the option set from the current field values, and then
 * creates the indices and four triggers. Both methods do nothing without a taint license.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphBarrierIndex;
import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The configuration for the taint analysis.
 */
public class TaintAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * The languages for which we analyze taint propagations.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP);

	/**
	 * The descriptor for the taint analysis group.
	 */
	private final AnalysisGroupDescriptor taintAnalysisGroup = new AnalysisGroupDescriptor("Taint Propagation");

	/**
	 * The descriptor for the taint graph generation group
	 */
	private final AnalysisGroupDescriptor taintGraphGenerationGroup = new AnalysisGroupDescriptor(
			"Taint Graph Generation");

	/**
	 * The descriptors produced by the taint analysis
	 */
	private final List<FindingDescriptor> taintFindingDescriptors = new ArrayList<>();

	/**
	 * Whether we analyze side-effects on fields not used in an analyzed method
	 * (i.e., changes to a field that is not referenced inside the method).
	 */
	@AConfigExposed(name = "Support sideeffects on unused fields", visibility = EConfigVisibility.EXPERIMENTAL, description = "If this option is disabled, the analysis will track field changes done by called methods only if\tthe respective field is\treferenced in the current method.")
	private boolean supportSideeffectsOnUnusedFields = false;

	/**
	 * Whether we store partial method taint graphs on abort.
	 */
	@AConfigExposed(name = "Store partial graph on abort", visibility = EConfigVisibility.EXPERIMENTAL, description = "If this option is enabled, we will store a (partial) method taint graph even if the generation is aborted (e.g., due to timeout).")
	private boolean storePartialGraphOnAbort = false;

	/**
	 * Whether to skip generating Single-static-assignment (SSA) indices.
	 */
	@AConfigExposed(name = "No single static assignment", visibility = EConfigVisibility.EXPERIMENTAL, description = "Don't generate Single-static-assignment indices.")
	private boolean noSingleStaticAssignment = false;

	/**
	 * Whether to ignore edges that return from the end of a loop body to the
	 * loop head.
	 */
	@AConfigExposed(name = "Ignore loop return edges", visibility = EConfigVisibility.EXPERIMENTAL, description = "Don't handle edges that return from the end of a loop body to the head.")
	private boolean ignoreLoopReturnEdges = true;

	/**
	 * Whether we assume that unknown methods do not propagate taints.
	 */
	@AConfigExposed(name = "Assume that unknown methods clear taints", visibility = EConfigVisibility.EXPERIMENTAL, description = "Assume that methods for which we don't have implementations do not propagate taints.")
	private boolean assumeUnknownMethodsClearTaints = false;

	/**
	 * Whether we assume that calls to the SAP library do not propagate taints.
	 */
	@AConfigExposed(name = "Ignore calls to SAP library methods", visibility = EConfigVisibility.EXPERIMENTAL, description = "Assume that calls to SAP library methods don't propagate taints and that we never have their implementation.")
	private boolean ignoreCallsToSapLibrary = true;

	/**
	 * List of ant patterns describing sanitizer function names.
	 */
	@SuppressWarnings("javadoc")
	@AConfigExposed(name = "Sanitizer functions", visibility = EConfigVisibility.EXPERIMENTAL, description = "List of ant patterns describing sanitizer function names (functions that clear tainted input variables).  Each line contains a pattern. If a line starts with a sink-type name and a colon, the sanitizer only applies to this sink type (e.g, \"SQL_INJECTION: escapeSQL\").")
	public List<String> sanitizerPatterns = Arrays.asList(
			"FILENAME: FILE_GET_NAME",
			"FILENAME: file_get_name_and_validate",
			"FILENAME: FILE_GET_NAME_AND_LOGICAL_PATH",
			"FILENAME: FILE_VALIDATE_NAME");

	/**
	 * Config parameter for the maximum number of paths considered between two
	 * statements.
	 */
	@AConfigExposed(name = "Max. number of paths between statements", visibility = EConfigVisibility.EXPERIMENTAL, description = "Config parameter for the maximum number of paths considered between two statements.")
	private int maxPathsBetweenStatements = 5;

	/**
	 * The list of options for the TaintGraphSynchronizer and TaintAnalysis,
	 * based on the individual configuration booleans.
	 */
	public final EnumSet<ETaintAnalysisOptions> configurationOptions = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/**
	 * C'Tor
	 */
	public TaintAnalysisConfiguration() {
		autoExpose();
		// Each descriptor is stored in three places: the list that configureProject scans, the
		// taint group, and the base class via addFindingDescriptor. Its name comes from
		// getFindingGroupName, so a sink type printing as SQL_INJECTION gives "Taint Propagation -
		// SQL_INJECTION".
		for (ETaintSinkType sinkType : ETaintSinkType.values()) {
			FindingDescriptor descriptor = new FindingDescriptor(getFindingGroupName(sinkType), EAnalysisTool.MELNEVO,
					SUPPORTED_LANGUAGES, EFindingEnablement.RED, sinkType.getFindingDescription());
			taintFindingDescriptors.add(descriptor);
			taintAnalysisGroup.add(descriptor);
			addFindingDescriptor(descriptor);
		}

		// Graph-generation failures get their own yellow descriptor and group. The descriptor is
		// kept in the same list, so its enablement is checked in configureProject like the sink
		// descriptors.
		FindingDescriptor descriptor = new FindingDescriptor("Taint Graph Generation",
				EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
				"Taint Graph could not be generated.");
		taintFindingDescriptors.add(descriptor);
		taintGraphGenerationGroup.add(descriptor);
		addFindingDescriptor(descriptor);

		// Without a license the options are not added to the group. The fields still keep their
		// defaults and still feed processConfigurationOptions below.
		if (LicenseManager.getInstance().isTaintAnalysisLicensed()) {
			// getOptionForField looks options up by field name, so each string here must match a
			// field declared above exactly.
			taintAnalysisGroup.add(getOptionForField("supportSideeffectsOnUnusedFields"));
			taintAnalysisGroup.add(getOptionForField("storePartialGraphOnAbort"));
			taintAnalysisGroup.add(getOptionForField("noSingleStaticAssignment"));
			taintAnalysisGroup.add(getOptionForField("ignoreLoopReturnEdges"));
			taintAnalysisGroup.add(getOptionForField("assumeUnknownMethodsClearTaints"));
			taintAnalysisGroup.add(getOptionForField("ignoreCallsToSapLibrary"));
			taintAnalysisGroup.add(getOptionForField("sanitizerPatterns"));
			taintAnalysisGroup.add(getOptionForField("maxPathsBetweenStatements"));
		}
		// Computed from the defaults here. With the defaults, only ignoreLoopReturnEdges and
		// ignoreCallsToSapLibrary are true, so the set starts as IGNORE_LOOP_RETURN_EDGES and
		// IGNORE_CALLS_TO_SAP_LIBRARY.
		processConfigurationOptions();
	}

	/**
	 * Returns the name of the finding group used for findings of a given sink
	 * type.
	 */
	public static String getFindingGroupName(ETaintSinkType sinkType) {
		// Built from the enum's toString, so a change to that text changes every descriptor name
		// created in the constructor.
		return "Taint Propagation - " + sinkType.toString();
	}

	/**
	 * Uses the config contents to create a enum set with all the configuration
	 * options used for TaintGraphSynchronizer and TaintAnalysis.
	 */
	private void processConfigurationOptions() {
		// Only adds flags and never removes them, so any recomputation must clear the set first,
		// as configureProject does. sanitizerPatterns and maxPathsBetweenStatements have no flag
		// here; createIndices passes them to the trigger as separate parameters.
		if (supportSideeffectsOnUnusedFields) {
			configurationOptions.add(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS);
		}
		if (storePartialGraphOnAbort) {
			configurationOptions.add(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT);
		}
		if (noSingleStaticAssignment) {
			configurationOptions.add(ETaintAnalysisOptions.NO_SINGLE_STATIC_ASSIGNMENT);
		}
		if (ignoreLoopReturnEdges) {
			configurationOptions.add(ETaintAnalysisOptions.IGNORE_LOOP_RETURN_EDGES);
		}
		if (assumeUnknownMethodsClearTaints) {
			configurationOptions.add(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS);
		}
		if (ignoreCallsToSapLibrary) {
			configurationOptions.add(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Without a taint license no groups are registered, matching configureProject, which also
		// returns early.
		if (!LicenseManager.getInstance().isTaintAnalysisLicensed()) {
			return;
		}

		// Groups are registered only if the project languages include ABAP. Any language set
		// without ABAP gives an empty intersection and an early return.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}
		template.registerAnalysisGroup(taintAnalysisGroup);
		template.registerAnalysisGroup(taintGraphGenerationGroup);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!LicenseManager.getInstance().isTaintAnalysisLicensed()) {
			return;
		}

		// Filters on each descriptor's enablement at call time. Collecting into a set means the
		// schema entries are not added in list order.
		Set<FindingDescriptor> enabledDescriptors = taintFindingDescriptors.stream()
				.filter(descriptor -> (descriptor.getEnablement() != EFindingEnablement.OFF))
				.collect(Collectors.toSet());

		// If every descriptor, including the graph-generation one, is OFF, the project gets no
		// schema entries, indices or triggers.
		if (enabledDescriptors.isEmpty()) {
			return;
		}

		for (FindingDescriptor descriptor : enabledDescriptors) {
			// Each enabled descriptor is entered under the "Dataflow" category and keyed by its
			// own name.
			proxy.addFindingsSchemaEntry("Dataflow",
					descriptor.getName(),
					descriptor);
		}
		// The set was filled at construction from the default field values. Clearing and
		// recomputing makes it match the current values; without the clear, a flag switched off
		// after construction would stay set.
		configurationOptions.clear();
		processConfigurationOptions();
		createIndices(proxy);
	}

	/**
	 * Creates all required indices for the taint analysis. Also creates the
	 * triggers.
	 */
	private void createIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// MethodCallIndex and MethodTaintGraphIndex are each created twice, and their names keep
		// the two instances apart.
		proxy.createProjectIndex(MethodIndex.class);
		proxy.createProjectIndex(MethodCallIndex.class, "method-calls");
		proxy.createProjectIndex(MethodCallIndex.class, "inverse-method-calls");
		proxy.createProjectIndex(MethodTaintGraphIndex.class, "method-taint-graphs");
		proxy.createProjectIndex(MethodTaintGraphIndex.class, "enriched-method-taint-graphs");

		proxy.createProjectIndex(MethodTaintGraphBarrierIndex.class);

		// The method call synchronizer runs OUTPUT_ISOLATED, while the other three triggers run
		// PARALLEL.
		proxy.createTrigger(new TriggerBuilder(MethodIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(MethodCallIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder taintGraphSynchronizerTriggerBuilder = new TriggerBuilder(
				MethodTaintGraphGenerationAnalysisRunner.class,
				ETriggerConcurrency.PARALLEL);
		// Each runner gets only the options that filterOptionsFor selects for its class, passed as
		// their string forms under the same parameter name.
		taintGraphSynchronizerTriggerBuilder.addBlockParameters("taint-analysis-option.values",
				CollectionUtils.toStringSet(ETaintAnalysisOptions
						.filterOptionsFor(MethodTaintGraphGenerationAnalysisRunner.class,
								configurationOptions)));

		proxy.createTrigger(taintGraphSynchronizerTriggerBuilder);

		TriggerBuilder taintFindingsSynchronizerTriggerBuilder = new TriggerBuilder(
				TaintAnalysisRunner.class,
				ETriggerConcurrency.PARALLEL);

		taintFindingsSynchronizerTriggerBuilder.addBlockParameters("taint-analysis-option.values",
				CollectionUtils.toStringSet(ETaintAnalysisOptions
						.filterOptionsFor(TaintAnalysisRunner.class,
								configurationOptions)));

		// Each pattern becomes a separate value of one parameter. A sink-type prefix such as
		// "FILENAME:" is passed as part of the text unchanged.
		for (String pattern : sanitizerPatterns) {
			taintFindingsSynchronizerTriggerBuilder.addBlockParameter("sanitizer-patterns.values", pattern);
		}
		// Passed as text, so the default limit of 5 becomes "5".
		taintFindingsSynchronizerTriggerBuilder.addBlockParameter("path-limit.value",
				String.valueOf(maxPathsBetweenStatements));

		proxy.createTrigger(taintFindingsSynchronizerTriggerBuilder);
	}

	/**
	 * @return the maximum number of paths between statements
	 */
	public int getMaxPathsBetweenStatements() {
		return maxPathsBetweenStatements;
	}
}
