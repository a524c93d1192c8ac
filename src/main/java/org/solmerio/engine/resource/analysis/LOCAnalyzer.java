/*
 * Stores each text element's line count under "loc" and offers that count for a finding in the
 * "File size" group, located at the whole element.
 */
package org.solmerio.engine.resource.analysis;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.resource.text.TextElementUtils;

/**
 * Counts the lines of code (all lines) of each element.
 */
public class LOCAnalyzer extends NumericMetricAnalyzerBase<ITextResource, ITextElement> {

	/** {@inheritDoc} */
	@Override
	protected double analyze(ITextElement element) throws SolmeRioException {
		int loc = TextElementUtils.countLOC(element);
		// A finding is made only above a threshold, using the highest one exceeded: with
		// thresholds 300 and 600, 450 lines uses 300.
		reportValue(element, loc, new ElementLocation(element.getLocation(), element.getUniformPath()));
		return loc;
	}

	/** {@inheritDoc} */
	@Override
	protected String getKey() {
		return "loc";
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingGroupName() {
		return "File size";
	}
}
