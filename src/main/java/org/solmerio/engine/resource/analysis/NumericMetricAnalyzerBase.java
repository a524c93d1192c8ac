package org.solmerio.engine.resource.analysis;

import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.commons.findings.EFindingKeys;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base class of analyzers computing a numeric metric per element (stored under
 * {@link #getKey()}) and reporting values above thresholds as findings. A finding message may use
 * <code>%n</code> for the metric's name, <code>%t</code> for the threshold and <code>%v</code> for
 * the value.
 * 
 * @param <R>
 *            the type of the resource tree
 * @param <E>
 *            the type of its elements
 */
public abstract class NumericMetricAnalyzerBase<R extends ITextResource, E extends ITextElement>
		extends ElementAnalyzerBase<R, E> {

	/** The category of the findings. */
	private static final String FINDING_CATEGORY = "Structure";

	/** The thresholds, highest first, with their finding settings. */
	private final TreeMap<Double, Object[]> thresholds = new TreeMap<>((first, second) -> second.compareTo(first));

	/** The root of the tree, for the finding report. */
	private R root;

	/**
	 * Sets a threshold: values above it are reported as findings of the color under the findings
	 * key, with the message.
	 */
	public void setFindingThreshold(double threshold, String findingsKey, ETrafficLightColor color, String message) {
		thresholds.put(threshold, new Object[] { findingsKey, color, message });
	}

	/** {@inheritDoc} */
	@Override
	protected void setUp(R root) throws SolmeRioException {
		this.root = root;
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(E element) throws SolmeRioException {
		element.setValue(getKey(), analyze(element));
	}

	/** Computes the metric value of the element (reporting the values of its parts). */
	protected abstract double analyze(E element) throws SolmeRioException;

	/** Returns the key under which the metric value is stored. */
	protected abstract String getKey();

	/** Returns the name of the finding group of the metric. */
	protected abstract String getFindingGroupName();

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { getKey() };
	}

	/** Reports a value at the location: creates a finding for the highest threshold it exceeds. */
	protected void reportValue(E element, double value, ElementLocation location) {
		for (Map.Entry<Double, Object[]> threshold : thresholds.entrySet()) {
			if (value > threshold.getKey()) {
				Object[] settings = threshold.getValue();
				String message = ((String) settings[2]).replace("%t", format(threshold.getKey())).replace("%v",
						format(value)).replace("%n", getFindingGroupName().toLowerCase());
				FindingGroup group = NodeUtils.getFindingReport(root).getOrCreateCategory(FINDING_CATEGORY)
						.getOrCreateFindingGroup(getFindingGroupName());
				Finding finding = FindingUtils.createAndAttachFinding(group, message, element, location,
						(String) settings[0]);
				finding.setValue(EFindingKeys.ASSESSMENT.toString(), settings[1]);
				return;
			}
		}
	}

	/** Formats a metric value: without fraction if it is whole. */
	private static String format(double value) {
		if (value == Math.rint(value)) {
			return Long.toString((long) value);
		}
		return String.format("%.2f", value);
	}
}
