package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Analyses simulink models and calculates the configured {@link SimulinkMetricAnalysisBase metrics} and
 * {@link SimulinkFindingAnalysisBase findings}.
 */
@ASolmeRioProcessor(description = "Calculates Simulink metrics and findings.")
public class SimulinkAnalysisRunner extends ContentIndexInputProcessorBase {

	/**
	 * Partition of the findings index that this runner writes and clears. Subclasses choose
	 * another one through getFindingsPartition.
	 */
	private static final String FINDINGS_PARTITION = "simulink-checks";

	/** The metrics to analyze. */
	private final PairList<String, SimulinkMetricAnalysisBase> metrics = new PairList<>();

	/** The findings to create. */
	private final PairList<String, SimulinkFindingAnalysisBase> findings = new PairList<>();

	/** The metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index")
	public MetricsIndex metricsIndex;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index")
	public FindingsIndex findingsIndex;

	/** The findings index schema. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema index")
	public FindingsSchemaIndex schemaIndex;

	/** The binary content index. */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index", description = "The binary content index.")
	public BinaryElementIndex binaryContentIndex;

	/**
	 * Adds a metric.
	 *
	 * @param className The class name of the metric analysis to instantiate.
	 */
	@ASolmeRioParameter(name = "metric", description = "Adds a metric to be calculated")
	public void addMetric(
			@ASolmeRioAttribute(name = "class", description = "The class name of the check.") String className)
			throws SolmeRioException {

		try {
			@SuppressWarnings("unchecked")
			Class<? extends SimulinkMetricAnalysisBase> clazz = (Class<? extends SimulinkMetricAnalysisBase>) loadClass(
					className);
			// Metrics are keyed by the internal name from the metric annotation. This order is
			// also the order of the per-metric value lists built in process.
			metrics.add(
					SimulinkAnalysisConfigurationBase.getMetricAnalysisAnnotation(clazz).internalName(),
					clazz.newInstance());
		} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			// Loading and instantiation errors are wrapped, so a bad class name fails while the
			// runner is configured rather than during analysis.
			throw new SolmeRioException("Failed to configure analysis runner with metric " + className, e);
		}
	}

	private static Class<?> loadClass(String className) throws ClassNotFoundException {

		// The context class loader is used so that analysis classes visible to the current thread
		// can be resolved.
		return Thread.currentThread().getContextClassLoader().loadClass(className);
	}

	/**
	 * Adds a finding.
	 *
	 * @param className The class name of the finding analysis to instantiate.
	 */
	@ASolmeRioParameter(name = "finding", description = "Adds a finding to be analyzed")
	public void addFinding(
			@ASolmeRioAttribute(name = "class", description = "The class name of the finding.") String className)
			throws SolmeRioException {

		try {
			@SuppressWarnings("unchecked")
			Class<? extends SimulinkFindingAnalysisBase> clazz = (Class<? extends SimulinkFindingAnalysisBase>) loadClass(
					className);
			// Findings are keyed by the annotation's name, which also appears in the error log
			// when an analysis fails.
			findings.add(SimulinkAnalysisConfigurationBase.getFindingAnalysisAnnotation(clazz).name(),
					clazz.newInstance());
		} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new SolmeRioException("Failed to configure analysis runner with finding " + className, e);
		}
	}

	/**
	 * Sets the thresholds of the threshold findings (nesting depth, library links, loops, S-functions,
	 * subsystems), each as "yellow,red", separated by spaces.
	 */
	@ASolmeRioParameter(name = "thresholds", description = "Sets the thresholds of the threshold findings")
	public void setThresholds(
			@ASolmeRioAttribute(name = "values", description = "The thresholds, each as yellow,red.") String values) {
		List<NumericThresholds> thresholds = new ArrayList<>();
		for (String threshold : values.split(" ")) {
			String[] yellowAndRed = threshold.split(",");
			thresholds.add(new NumericThresholds(Integer.parseInt(yellowAndRed[0]), Integer.parseInt(yellowAndRed[1])));
		}
		NestingDepthFinding.setThresholds(thresholds.get(0));
		LibraryLinkCountFinding.setThresholds(thresholds.get(1));
		LoopCountFinding.setThresholds(thresholds.get(2));
		SFunctionCountFinding.setThresholds(thresholds.get(3));
		SubsystemCountFinding.setThresholds(thresholds.get(4));
	}

	/**
	 * Called by {@link #process()} for each instantiated
	 * {@link com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase}. Subclasses can overwrite this to
	 * configure the given finding analysis.
	 *
	 * @param analysisInstance The instantiated finding analysis.
	 */
	protected SimulinkFindingAnalysisBase configureSimulinkFindingAnalysis(SimulinkFindingAnalysisBase analysisInstance) throws SolmeRioException {
		return analysisInstance;
	}

	/** Analyze all existing simulink models and calculate metrics and findings. */
	@Override
	public Void process() throws SolmeRioException {

		// Configure finding analyses
		for (int i = 0; i < findings.size(); i++) {
			// Runs before any model is analyzed, so the configuration applies to every model in
			// this run.
			findings.setSecond(i, configureSimulinkFindingAnalysis(findings.getSecond(i)));
		}

		// Remove all deleted elements from the metrics and findings index.
		List<String> deletedKeys = SimulinkFileSynchronizer.filterSimulinkModels(
				contentDelta.getDeletedKeysAsStrings());
		// Index access is skipped when no model was deleted. Only paths kept by
		// filterSimulinkModels are removed.
		if (!deletedKeys.isEmpty()) {
			// Only values of the metrics configured on this runner are removed.
			metricsIndex.removeEntries(deletedKeys, metrics.extractFirstList());
			findingsIndex.removeFindings(getFindingsPartition(), deletedKeys);
		}

		/* Extract all metrics and findings for the added or changed models,
		 * parsing each file sequentially. */
		List<PairList<String, Serializable>> allMetricValues = prepareMetricValuesContainer();
		// Holds one entry per parsed model path, with that model's findings.
		PairList<String, ArrayList<IndexFinding>> allFindings = new PairList<>();

		List<String> uniformPaths = SimulinkFileSynchronizer.filterSimulinkModels(
				contentDelta.getAddedOrChangedKeysAsStrings());

		// values.get(i) is read as the content of uniformPaths.get(i), so both lists must have the
		// same length and order.
		List<byte[]> values = binaryContentIndex.getValues(uniformPaths);

		for (int i = 0; i < uniformPaths.size(); i++) {
			SimulinkModel model = parseModel(uniformPaths.get(i), values.get(i));

			// A model that could not be loaded or parsed gets no metric values and no findings in
			// this run.
			if (model != null) {
				calculateMetrics(uniformPaths.get(i), model, allMetricValues);
				calculateFindings(uniformPaths.get(i), model, allFindings);
			}
		}

		// Write the findings to the index.
		findingsIndex.setFindings(getFindingsPartition(), allFindings, schemaIndex.getFindingsSchema());

		// Write the metric values to the index.
		metricsIndex.setValues(allMetricValues, metrics.extractFirstList());
		return null;
	}

	/**
	 * Returns the partition into which findings are written in this analysis.
	 * Subclasses may overwrite this to create a new
	 * analysis runner.
	 *
	 * @return The findings partition.
	 */
	protected String getFindingsPartition() {

		return FINDINGS_PARTITION;
	}

	/** Prepares the metric values list. */
	private List<PairList<String, Serializable>> prepareMetricValuesContainer() {

		List<PairList<String, Serializable>> allMetricValues = new ArrayList<PairList<String, Serializable>>();

		// Creates one list per configured metric, at the same index as that metric in metrics.
		for (int i = 0; i < metrics.size(); i++) {
			allMetricValues.add(new PairList<>());
		}
		return allMetricValues;
	}

	/**
	 * Parses a simulink model. Reports errors and returns null if a model could not be parsed.
	 */
	private SimulinkModel parseModel(String uniformPath, byte[] data) {
		// A path with no stored content is logged and skipped, so the rest of the run continues.
		if (data == null) {
			getLogger().error("Could not load model because of missing data: " + uniformPath);
			return null;
		}

		try {
			return SimulinkFileSynchronizer.parseModelFromData(uniformPath, data, getLogger());
		} catch (IOException | SimulinkModelBuildingException e) {
			getLogger().error("Failed to parse model " + uniformPath + ": " + e.getMessage(), e);
		}
		return null;
	}

	/** Calculates the metric values and adds them to #allMetricValues. */
	private void calculateMetrics(String uniformPath, SimulinkModel model,
								  List<PairList<String, Serializable>> allMetricValues) {

		for (int i = 0; i < metrics.size(); i++) {
			// Falls back to 0.0 when the metric throws, so every parsed model still gets a value
			// for every metric.
			Serializable value = 0.0;

			try {
				value = metrics.getSecond(i).calculateMetricValue(model);
			} catch (SolmeRioException e) {
				getLogger().error("Metric calculation for " + metrics.getFirst(i)
						+ " failed for model " + uniformPath + ": " + e.getMessage(), e);
			}
			// Index i matches the metric at index i, which keeps the lists aligned with
			// metrics.extractFirstList().
			allMetricValues.get(i).add(uniformPath, value);
		}
	}

	/** Runs all findings analyzers and adds them to the extracted findings. */
	private void calculateFindings(String uniformPath, SimulinkModel model,
								   PairList<String, ArrayList<IndexFinding>> allFindings) {
		ArrayList<IndexFinding> findingsFound = new ArrayList<>();
		for (int i = 0; i < findings.size(); i++) {
			SimulinkFindingAnalysisBase analyzer = findings.getSecond(i);
			try {
				// Findings are collected as they are reported, so any reported before an analyzer
				// throws are kept.
				analyzer.runAnalysis(uniformPath, model, finding -> findingsFound.add(finding));
			} catch (SolmeRioException e) {
				getLogger().error("Findings calculation for " + findings.getFirst(i)
						+ " failed for model " + uniformPath + ": " + e.getMessage(), e);
			}
		}

		// Added even when the list is empty, so every parsed model has an entry.
		allFindings.add(uniformPath, findingsFound);
	}
}
