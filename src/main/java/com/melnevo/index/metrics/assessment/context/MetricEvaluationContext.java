/*
 * Holds the uniform path and the current and baseline history options for one threshold
 * evaluation. Each metric request is routed to the retriever registered for the threshold's schema
 * source. The constructor builds one retriever per source and fails if any source is left without
 * one. Callers set the current option before reading current values; the baseline is optional and
 * yields empty results when absent. Threshold paths are formed by joining or choosing between the
 * context's uniform path and a threshold's sub path.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Context for metric threshold evaluation requests.
 */
public class MetricEvaluationContext implements IMetricEvaluationContext {

	/** Common data retrievers for {@link EMetricSchemaSource}s */
	private final Map<EMetricSchemaSource, IMetricDataRetriever> metricDataRetrieverBySchemaSource = new EnumMap<>(
			EMetricSchemaSource.class);
	/** The current uniform path for the threshold evaluation. */
	private String uniformPath;
	/** The current history access option. */
	private HistoryAccessOption currentHistoryAccessOption;
	/**
	 * The baseline/base history access option. (In some cases there is no
	 * baseline!)
	 */
	private Optional<HistoryAccessOption> baselineHistoryAccessOption = Optional.empty();

	public MetricEvaluationContext(IStorageInfo storageInfo, String uniformPath, ILogger logger)
			throws StorageException {
		// A null path is stored as empty, so the path helpers and startsWith calls below never see
		// null.
		this.uniformPath = StringUtils.defaultIfNull(uniformPath, "");
		// A StorageException from any retriever factory aborts construction.
		initializeMetricDataRetrievers(storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(),
				logger);
	}

	private void initializeMetricDataRetrievers(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, ILogger logger) throws StorageException {
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.CODE_METRICS, IndexMetricDataRetriever
				.createForCodeMetrics(projectStorageSystem, logger));
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.NON_CODE_METRICS, IndexMetricDataRetriever
				.createForNonCodeMetrics(projectStorageSystem, logger));
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.TEST_EXECUTION_METRICS, IndexMetricDataRetriever
				.createForTestExecutionMetrics(projectStorageSystem, logger));
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.ISSUE_METRICS,
				new IssueMetricDataRetriever(projectStorageSystem, globalStorageSystem, logger));

		// Verifies that every enum constant has a retriever. A new EMetricSchemaSource value
		// without a registration fails construction with IllegalStateException, so
		// getDataRetrieverBySource never returns null.
		for (EMetricSchemaSource metricSchemaSource : EMetricSchemaSource.values()) {
			if (!metricDataRetrieverBySchemaSource.containsKey(metricSchemaSource)) {
				throw new IllegalStateException("No data retriever for " + metricSchemaSource + " registered.");
			}
		}
	}

	private IMetricDataRetriever getDataRetrieverBySource(EMetricSchemaSource source) {
		return metricDataRetrieverBySchemaSource.get(source);
	}

	@Override
	public void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		// Null is rejected here. Until this is first called, the field stays null, which the index
		// retriever treats as "no entry".
		CCSMAssert.isNotNull(historyAccessOption);
		this.currentHistoryAccessOption = historyAccessOption;
	}

	@Override
	public void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		// Passing null clears the baseline, after which baseline reads return empty without
		// touching storage.
		this.baselineHistoryAccessOption = Optional.ofNullable(historyAccessOption);
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold) {
		return getMetricDirectorySchemaEntry(threshold.getMetricName(), threshold.getMetricSchemaSource());
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName,
			EMetricSchemaSource schemaSource) {
		return getDataRetrieverBySource(schemaSource).getMetricDirectorySchemaEntry(metricName);
	}

	@Override
	public boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException {
		// The schema source is derived from the context's own uniform path, not from any
		// threshold.
		return getDataRetrieverBySource(EMetricSchemaSource.determineFromSubPath(uniformPath))
				.getDirectoryEntry(uniformPath, currentHistoryAccessOption).isPresent();
	}

	@Override
	public String getThresholdPath(EvaluatedMetricThreshold threshold) {
		return getThresholdPath(threshold.getSubPath());
	}

	@Override
	public String getThresholdPath(String subPath) {
		return getThresholdPath(uniformPath, subPath);
	}

	/** Static version of {@link #getThresholdPath(String)}. */
	static String getThresholdPath(String uniformPath, String subPath) {
		// With both parts empty there is nothing to strip or join.
		if (StringUtils.isEmpty(uniformPath) && StringUtils.isEmpty(subPath)) {
			return "";
		}

		if (StringUtils.isEmpty(uniformPath)) {
			return stripPrefixAndSuffixFromPath(subPath);
		}

		// Only the uniform path is present, so it is returned with its outer separators removed.
		if (StringUtils.isEmpty(subPath)) {
			// file-level metric
			return stripPrefixAndSuffixFromPath(uniformPath);
		}

		// Leading and trailing separators are removed before comparing, so "/src/a/" and "src/a"
		// are treated as the same path.
		uniformPath = stripPrefixAndSuffixFromPath(uniformPath);
		subPath = stripPrefixAndSuffixFromPath(subPath);

		if (Objects.equals(uniformPath, subPath)) {
			return uniformPath;
		}

		// This is a plain string prefix test. Uniform path "src/a/Foo" with sub path "src/a" gives
		// "src/a/Foo", and "src/ab" also counts as extending "src/a".
		if (uniformPath.startsWith(subPath)) {
			return uniformPath;
		}

		// The mirror case: uniform path "src" with sub path "src/b" gives "src/b".
		if (subPath.startsWith(uniformPath)) {
			return subPath;
		}

		// Otherwise path == uniformPath + "/" + subPath
		return uniformPath + UniformPathUtils.SEPARATOR + subPath;
	}

	/**
	 * Both checks strip the same separator, so "/x/" becomes "x".
	 */
	private static String stripPrefixAndSuffixFromPath(String path) {
		return StringUtils.stripPrefix(StringUtils.stripSuffix(path, UniformPathUtils.SEPARATOR),
				UniformPathUtils.SEPARATOR);
	}

	/**
	 * Gets the metric value for the given threshold at the currently set
	 * {@link HistoryAccessOption}.
	 */
	@Override
	public Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		// Uses whatever current option is set, which is null if setCurrentHistoryAccessOption was
		// never called.
		return getMetricValue(threshold, currentHistoryAccessOption);
	}

	/**
	 * Gets the metric value for the given threshold at the configured baseline
	 * {@link HistoryAccessOption}.
	 */
	@Override
	public Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		// No baseline means an empty result, not an error.
		if (!baselineHistoryAccessOption.isPresent()) {
			return Optional.empty();
		}
		return getMetricValue(threshold, baselineHistoryAccessOption.get());
	}

	private Optional<Object> getMetricValue(EvaluatedMetricThreshold threshold, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The path comes from getThresholdPath, so the threshold's sub path is combined with this
		// context's uniform path before lookup.
		return getMetricValue(threshold.getMetricName(), getThresholdPath(threshold), threshold.getMetricSchemaSource(),
				historyAccessOption);
	}

	/**
	 * Gets the metric value for the given metric and path at the given
	 * {@link HistoryAccessOption}.
	 */
	@Override
	public Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath,
			EMetricSchemaSource schemaSource, HistoryAccessOption historyAccessOption) throws StorageException {
		// The constructor's completeness check guarantees a retriever exists for any schema source
		// passed here.
		return getDataRetrieverBySource(schemaSource)
				.getMetricValue(metricName, uniformPathWithSubPath, historyAccessOption);
	}
}
