package com.melnevo.index.notifications;

import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Checks whether the value of a numeric metric at a path of the project, at the analysed commit of the
 * {@link NotificationContext}, violates a threshold.
 */
public class NotificationThresholdViolationChecker {

	/** The uniform path whose aggregated metric value is checked ("" for the whole project). */
	private final String subPath;

	/** The context with the project and the commit. */
	private final NotificationContext notificationContext;

	/** The position of the metric in the (full) metric schema, by which the metric values are stored. */
	private final int metricPosition;

	/** The schema entry of the metric (tells whether low values are bad). */
	private final MetricDirectorySchemaEntry schemaEntry;

	/** How the value is assessed against the threshold. */
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/**
	 * Constructor. The evaluation options only concern assessment metrics, which are not checked here.
	 * 
	 * @throws MetricThresholdConfigurationException
	 *             if the project has no numeric metric of the given name.
	 */
	public NotificationThresholdViolationChecker(String metricName, String subPath,
			NotificationContext notificationContext, Set<EThresholdEvaluationOption> evaluationOptions)
			throws StorageException, MetricThresholdConfigurationException {
		this.subPath = subPath;
		this.notificationContext = notificationContext;
		MetricDirectorySchema schema = notificationContext.getProjectStorageSystem()
				.openIndex("metric-schema", MetricSchemaIndex.class,
						HistoryAccessOption.readTimestampUnbranched(notificationContext.getCommit().getTimestamp()))
				.getPublicSchema();
		metricPosition = schema.getValuePosition(metricName);
		if (metricPosition < 0 || schema.getEntry(metricPosition).getValueType() != EMetricValueType.NUMERIC) {
			throw new MetricThresholdConfigurationException("Project " + notificationContext.getProjectName()
					+ " has no numeric metric '" + metricName + "'.");
		}
		schemaEntry = schema.getEntry(metricPosition);
	}

	/** Sets how the value is assessed against the threshold. */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/**
	 * Checks the metric value against a constant threshold value; an assessment color without value has no
	 * threshold to violate.
	 */
	public NotificationThresholdViolationInfo doesViolateConstantThreshold(Double thresholdValue,
			ENotificationThresholdType type) throws StorageException {
		if (thresholdValue == null) {
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}
		return check(thresholdValue);
	}

	/**
	 * Checks the metric value against the threshold of the given group and display name in the named threshold
	 * configuration, as it is in force at the commit's date: the red threshold first, then (unless the type is
	 * {@link ENotificationThresholdType#RED}) the yellow one.
	 * 
	 * @throws MetricThresholdConfigurationException
	 *             if the configuration has no such threshold.
	 */
	public NotificationThresholdViolationInfo doesViolateTimeDependentThreshold(String configurationName,
			String thresholdDisplayName, String groupName, ENotificationThresholdType type)
			throws StorageException, MetricThresholdConfigurationException {
		EvaluatedMetricThreshold threshold = ProjectThresholdConfigurationUtils
				.evaluateThreshold(configurationName, notificationContext, groupName, thresholdDisplayName,
						new Date(notificationContext.getCommit().getTimestamp()))
				.orElseThrow(() -> new MetricThresholdConfigurationException("The configuration group '" + groupName
						+ "' does not contain the metric '" + thresholdDisplayName + "'."));
		List<Double> thresholdValues = Arrays.asList(threshold.getThresholdRed(), threshold.getThresholdYellow());
		if (type == ENotificationThresholdType.RED) {
			thresholdValues = thresholdValues.subList(0, 1);
		}
		NotificationThresholdViolationInfo info = NotificationThresholdViolationInfo.createNoMatchInfo();
		for (Double thresholdValue : thresholdValues) {
			if (thresholdValue != null) {
				info = check(thresholdValue);
				if (info.isViolated()) {
					return info;
				}
			}
		}
		return info;
	}

	/**
	 * Compares the metric value at the commit with the threshold; a path without metric values at the commit
	 * violates nothing.
	 */
	private NotificationThresholdViolationInfo check(double thresholdValue) throws StorageException {
		CommitDescriptor commit = notificationContext.getCommit();
		MetricDirectoryEntry entry = notificationContext.getProjectStorageSystem()
				.openIndex("metrics-dir", MetricDirectoryIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()))
				.getValue(subPath);
		if (entry == null) {
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}
		double value = entry.getDoubleValue(metricPosition);
		boolean violated = assessmentSpecification.createExceedsThresholdFunction(schemaEntry).apply(thresholdValue,
				value);
		return NotificationThresholdViolationInfo.createInfo(violated, value, thresholdValue);
	}
}
