package org.solmerio.engine.index.configuration.instance;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for a disabled or enabled metric threshold
 */
public class MetricThresholdBase extends NamedConfigurableObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Separator used in sub paths. */
	private static final String PATH_SEPARATOR = "/";

	/**
	 * Custom name of the metric used by this threshold. This is the name that is shown in the UI instead of the
	 * technical name.
	 */
	@Nullable
	private String customName;

	/** The yellow threshold */
	@Nullable
	private Double thresholdYellow;

	/** The red threshold */
	@Nullable
	private Double thresholdRed;

	/** The metric might be of type coord, and the threshold applies only to a specified resource */
	@Nullable
	private String subPath;

	/**
	 * The default source accepts any sub path, so validate never rejects the sub path of a
	 * threshold whose source was not set.
	 */
	private EMetricSchemaSource metricSchemaSource = EMetricSchemaSource.CODE_METRICS;

	/**
	 * Starts non-null; only a null passed to the setter makes validate fail.
	 */
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/**
	 * The option controlling to which metric values a threshold should be evaluated.
	 */
	private final Set<EThresholdEvaluationOption> evaluationOptions = EnumSet.noneOf(EThresholdEvaluationOption.class);

	/** Default constructor */
	public MetricThresholdBase(String metricName) {
		super(metricName);
	}

	/**
	 * Constructor based on a threshold configuration. The thresholds are replaced with the given thresholds.
	 *
	 * @param threshold
	 *            the threshold to be used for name, sub path and evaluation options. Gets mixed in.
	 */
	protected MetricThresholdBase(MetricThresholdBase threshold, Double thresholdYellow, Double thresholdRed) {
		// Passes the technical metric name, so the custom name has to be copied separately below.
		this(threshold.getMetricName());

		customName = threshold.getCustomName();
		subPath = threshold.getSubPath();
		metricSchemaSource = threshold.getMetricSchemaSource();
		assessmentSpecification = threshold.getAssessmentSpecification();
		// Copies the options into this object's own set, so later changes to either set stay
		// separate.
		evaluationOptions.addAll(threshold.getEvaluationOptions());

		// Taken from the parameters even when null; the source threshold's own values are ignored.
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/** Set the yellow threshold */
	public void setThresholdYellow(Double thresholdYellow) {
		this.thresholdYellow = thresholdYellow;
	}

	/** Set the red threshold */
	public void setThresholdRed(Double thresholdRed) {
		this.thresholdRed = thresholdRed;
	}

	/** Returns true if at least one of the thresholds is set. */
	public boolean isAnyThresholdSet() {
		// False only when both values are null.
		return thresholdYellow != null || thresholdRed != null;
	}

	/** Return the subPath for the applied metric */
	public String getSubPath() {
		return subPath;
	}

	/** Set the subPath for the applied metric */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	/** Returns <true> if the {@link #subPath} is set, <false> otherwise. */
	public boolean isSubPathUsed() {
		return !StringUtils.isEmpty(subPath);
	}

	/** Return the metric name stored in the index */
	@Deprecated
	@Override
	public String getName() {
		// Same value as getMetricName: the inherited name field holds the technical metric name.
		return super.getName();
	}

	/** Gets the metric name. */
	public String getMetricName() {
		return super.getName();
	}

	/**
	 * Return the custom name of the metric used by this threshold. This name is shown in the UI instead of the
	 * technical name.
	 */
	public String getCustomName() {
		return customName;
	}

	/**
	 * Set the custom name of the metric used by this threshold. This name is shown in the UI instead of the technical
	 * name.
	 */
	public void setCustomName(String customName) {
		this.customName = customName;
	}

	/** Returns the name that should be displayed about this metric threshold. */
	public String getDisplayName() {
		// An empty custom name falls back to the metric name, just as null does.
		if (!StringUtils.isEmpty(getCustomName())) {
			return getCustomName();
		}
		return getMetricName();
	}

	/** Return the yellow threshold */
	public Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** Return the red threshold */
	public Double getThresholdRed() {
		return thresholdRed;
	}

	/** Return true if the yellow threshold was set */
	public boolean isYellowThresholdSet() {
		return thresholdYellow != null;
	}

	/** Return true if the red threshold was set */
	public boolean isRedThresholdSet() {
		return thresholdRed != null;
	}

	/** Set the metric source for this threshold */
	public void setMetricSchemaSource(EMetricSchemaSource metricSchemaSource) {
		this.metricSchemaSource = metricSchemaSource;
	}

	/** Return the metric source for this threshold */
	public EMetricSchemaSource getMetricSchemaSource() {
		return metricSchemaSource;
	}

	/** Returns the assessment rules for this metric */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Sets which assessment rules to use for this metric */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/**
	 * Returns the options controlling to which metric values a threshold should be evaluated.
	 */
	public Set<EThresholdEvaluationOption> getEvaluationOptions() {
		// A set containing null is treated as having no options.
		if (evaluationOptions.contains(null)) {
			return EnumSet.noneOf(EThresholdEvaluationOption.class);
		}
		// Returns the internal set itself, so changes made by callers alter this threshold.
		return evaluationOptions;
	}

	/**
	 * Sets an option controlling to which metric values a threshold should be evaluated.
	 */
	public void setEvaluationOption(EThresholdEvaluationOption evaluationOption) {
		// Only adds to the set. No method removes an option, so setting a new option never
		// replaces an earlier one.
		evaluationOptions.add(evaluationOption);
	}

	/**
	 * Sets multiple options controlling to which metric values a threshold should be evaluated.
	 */
	public void setEvaluationOptions(Collection<EThresholdEvaluationOption> evaluationOptions) {
		// Merges with the options already present rather than replacing them; a null collection
		// fails here.
		this.evaluationOptions.addAll(evaluationOptions);
	}

	/** Run basic validation checks on this configuration. */
	public void validate() throws MetricThresholdConfigurationException {
		if (assessmentSpecification == null) {
			throw new MetricThresholdConfigurationException("Assessment specification is not set");
		}

		// For example, ISSUE_METRICS with sub path "src/a" fails, while "-issues-/x" passes.
		if (!metricSchemaSource.isSubPathValid(subPath)) {
			throw new MetricThresholdConfigurationException("Invalid sub path for threshold with metric from source "
					+ metricSchemaSource + ". Sub path is: " + subPath);
		}
	}

	/**
	 * Adjust transient values within the configuration for fringe cases that are not prevented through other means.
	 */
	public void adjustValues() {
		// Normalization happens here, not in setSubPath, so backslashes remain until this method
		// is called.
		ensureCorrectSubPath();
	}

	/**
	 * Replaces backslashes in the sub path with "/".
	 */
	private void ensureCorrectSubPath() {
		if (isSubPathUsed()) {
			// For example, a\b\c becomes a/b/c; a null or empty sub path is left unchanged.
			subPath = subPath.replace("\\", PATH_SEPARATOR);
		}
	}

	@Override
	public String toString() {
		// Thresholds, sub path and source are left out of this text.
		return "MetricThresholdBase [displayName=" + getDisplayName() + ", metricName=" + getMetricName()
				+ ", customName=" + customName + "]";
	}
}
