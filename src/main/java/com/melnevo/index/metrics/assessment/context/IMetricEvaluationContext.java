package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Context for metric threshold evaluation requests.
 */
public interface IMetricEvaluationContext {

	/**
	 * Sets the history access option that should be used when accessing metric
	 * values for the <b>current</b> state
	 */
	void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption);

	/**
	 * Sets the history access option that should be used when accessing metric
	 * values for the <b>baseline/base</b> state
	 */
	void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption);

	/**
	 * Checks whether a metric directory entry for the uniform path of this
	 * context exists in the metric index at the current history access option,
	 * independent of any specific metric values.
	 *
	 * @throws StorageException
	 *             if there was a problem accessing the index
	 */
	boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException;

	/**
	 * Returns the metric directory schema entry for the given threshold.
	 */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold);

	/**
	 * Returns the metric directory schema entry for the given metric.
	 */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName,
			EMetricSchemaSource schemaSource);

	/**
	 * Gets the metric value for the given threshold at the currently set
	 * {@link HistoryAccessOption}.
	 */
	Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/**
	 * Gets the metric value for the given threshold at the configured baseline
	 * {@link HistoryAccessOption}.
	 */
	Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/**
	 * Gets the metric value for the given metric and path at the given
	 * {@link HistoryAccessOption}.
	 */
	Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath, EMetricSchemaSource schemaSource,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/**
	 * Assembles the path for the given threshold
	 */
	String getThresholdPath(EvaluatedMetricThreshold threshold);

	/**
	 * Assembles the path for a given sub path that should be combined with the
	 * uniform path of this context
	 */
	String getThresholdPath(String subPath);

}
