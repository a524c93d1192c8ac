package org.solmerio.engine.resource.analysis;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Measures the length of the lines (a tab counts as 4 characters); the element's value is the
 * length of its longest line, each line above a threshold is reported.
 */
public class LineLengthAnalyzer extends NumericMetricAnalyzerBase<ITokenResource, ITokenElement> {

	/** The number of columns of a tab. */
	private static final int TAB_WIDTH = 4;

	/** Whether trailing whitespace is not counted. */
	public boolean ignoreTrailingSpace = false;

	/** The patterns of lines that are not measured. */
	public PatternList ignoredLinesPatterns = new PatternList();

	/** {@inheritDoc} */
	@Override
	protected double analyze(ITokenElement element) throws SolmeRioException {
		String text = element.getTextContent();
		int maximum = 0;
		int lineStart = 0;
		for (String line : text.split("\n", -1)) {
			String measured = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
			if (ignoreTrailingSpace) {
				measured = measured.replaceAll("\\s+$", "");
			}
			if (!ignoredLinesPatterns.findsAnyIn(measured)) {
				int length = measured.replace("\t", " ".repeat(TAB_WIDTH)).length();
				maximum = Math.max(maximum, length);
				if (!measured.isEmpty()) {
					reportValue(element, length, ResourceUtils.createTextRegionLocationForFilteredOffsets(element,
							lineStart, lineStart + measured.length() - 1));
				}
			}
			lineStart += line.length() + 1;
		}
		return maximum;
	}

	/** {@inheritDoc} */
	@Override
	protected String getKey() {
		return "line-length";
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingGroupName() {
		return "Line length";
	}
}
