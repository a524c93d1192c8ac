package org.solmerio.engine.service.resource;

import java.io.Serializable;
import java.util.ArrayList;

import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Service to provide a metric delta for a uniform path for use in the client.
 */
@ASolmeRioService(id = "metric-delta", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Provides a metric delta "
		+ "(i.e. the changes in metric values) "
		+ "for a given uniform path and time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArrayList<MetricDeltaValue>", description = "Returns a list of metric delta values. "
		+ "This list may contain null entries for metrics for which no meaningful delta can be determined")
public class MetricDeltaService extends TimeRangeResourceServiceBase {

	/** Standard assessment for having no findings. */
	private static final Assessment EMPTY_ASSESSMENT = new Assessment();

	/**
	 * A simple value class for metric delta values. <code>diff</code> holds a
	 * number for types {@link EMetricValueType#NUMERIC} and
	 * {@link EMetricValueType#TIMESTAMP}, an {@link AssessmentDelta} for
	 * {@link EMetricValueType#ASSESSMENT} and <code>null</code> for others.
	 */
	public static class MetricDeltaValue implements Serializable {

		/** Version id for serialization. */
		private static final long serialVersionUID = 1;

		/** The delta of the metric. */
		private final Object diff;

		/** Constructor. */
		public MetricDeltaValue(Object diff) {
			this.diff = diff;
		}

		/** Returns the delta. */
		public Object getDiff() {
			return diff;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "diff: " + diff;
		}
	}

	/**
	 * Helper class for transferring assessment delta. The <code>index</code> is
	 * the enum ordinal (using the reference but the name as String is not
	 * needed) and the <code>value</code> is the delta of finding count.
	 */
	public static class AssessmentDelta implements Serializable {

		/** Version id for serialization. */
		private static final long serialVersionUID = 1;

		/** Contains a delta for each assessment color. */
		private final int[] deltas = new int[ETrafficLightColor.values().length];

		/** Sets the delta for a single color. */
		public void setDelta(ETrafficLightColor color, int delta) {
			deltas[color.ordinal()] = delta;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException {

		MetricDirectorySchema schema = getMetricDirectorySchema(
				uniformPath, end);
		MetricDirectoryIndex endIndex = openIndex(end, uniformPath);
		MetricDirectoryEntry endMetrics = endIndex
				.getValue(uniformPath);

		if (endMetrics == null) {
			// we use empty metric values if no metrics exist, this is
			// useful to make added metrics and removed metrics showable.
			endMetrics = new MetricDirectoryEntry(uniformPath, schema);
		}

		MetricDirectoryIndex startIndex = openIndex(start, uniformPath);
		MetricDirectoryEntry startMetrics = startIndex
				.getValue(uniformPath);

		if (startMetrics == null) {
			// see comment above
			startMetrics = new MetricDirectoryEntry(uniformPath, schema);
		}

		return determineDelta(schema, endMetrics, startMetrics);
	}

	/**
	 * Calculates the deltas for all metrics.
	 * 
	 * @return result list containing one {@link MetricDeltaValue} for each
	 *         metric in the schema. The order is the same as in the schema.
	 */
	private static ArrayList<MetricDeltaValue> determineDelta(
			MetricDirectorySchema schema, MetricDirectoryEntry endMetrics,
			MetricDirectoryEntry startMetrics) {
		ArrayList<MetricDeltaValue> result = new ArrayList<>();
		Object[] startValues = startMetrics.getValues();
		Object[] endValues = endMetrics.getValues();

		for (int i = 0; i < startValues.length; i++) {
			Object value1 = startValues[i];
			Object value2 = endValues[i];
			switch (schema.getEntry(i).getValueType()) {

			case NUMERIC:
				processNumericDelta(value1, value2, result);
				break;
			case ASSESSMENT:
				processAssessmentDelta(value1, value2, result);
				break;
			case TIMESTAMP:
				// use the later of both timestamps, null counts as 0
				result.add(new MetricDeltaValue(Math.max(getValueNullSafe(
						(Long) value2, 0L), getValueNullSafe((Long) value1, 0L))));
				break;
			default:
				result.add(new MetricDeltaValue(null));
				break;
			}
		}

		return result;
	}

	/**
	 * Calculates the metric delta (value2 - value1) for NUMERIC metrics.
	 */
	private static void processNumericDelta(Object value1, Object value2,
			ArrayList<MetricDeltaValue> result) {
		Double diff = getValueNullSafe((Double) value2, 0d)
				- getValueNullSafe((Double) value1, 0d);
		result.add(new MetricDeltaValue(diff));
	}

	/**
	 * Calculates the metric delta for an assessment. This is simply the delta
	 * of each color count.
	 */
	private static void processAssessmentDelta(Object value1, Object value2,
			ArrayList<MetricDeltaValue> result) {

		Assessment assessment1 = getValueNullSafe((Assessment) value1,
				EMPTY_ASSESSMENT);
		Assessment assessment2 = getValueNullSafe((Assessment) value2,
				EMPTY_ASSESSMENT);

		AssessmentDelta delta = new AssessmentDelta();

		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			delta.setDelta(color,
					assessment2.getColorFrequency(color)
							- assessment1.getColorFrequency(color));
		}

		result.add(new MetricDeltaValue(delta));
	}

	/**
	 * Returns the metric directory schema for the uniform path at the time of
	 * the given commit.
	 */
	private MetricDirectorySchema getMetricDirectorySchema(
			String uniformPath, CommitDescriptor commit)
			throws StorageException {
		return ResourceServiceBase.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem(), HistoryAccessOption
						.readTimestampUnbranched(commit.getTimestamp()));
	}

	/**
	 * Returns the value, or valueIfNull if the value is null.
	 */
	private static <T> T getValueNullSafe(T value, T valueIfNull) {
		return (value != null) ? value : valueIfNull;
	}

	/**
	 * Returns the metric directory index for a specific point in time of the
	 * tree. If the uniform path is a process artifact path, the corresponding
	 * process metrics directory index is delivered.
	 */
	private MetricDirectoryIndex openIndex(CommitDescriptor commit,
			String uniformPath) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(
				commit.getBranchName(), commit.getTimestamp());
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath))
			return getProjectStorageSystem().openProjectIndex(
					ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
					"process-metrics-dir", historyAccess);
		if (TestExecution.isTestExecutionPath(uniformPath))
			return getProjectStorageSystem().openProjectIndex(
					TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
					"test-execution-metrics-dir", historyAccess);
		return getProjectStorageSystem().openProjectIndex(
				MetricDirectoryIndex.class, "metrics-dir", historyAccess);
	}
}
