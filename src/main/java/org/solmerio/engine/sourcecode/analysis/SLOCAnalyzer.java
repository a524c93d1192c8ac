/*
 * Computes the SLOC metric of each element as the number of distinct lines covered by non-comment
 * tokens and reports it with a location spanning the element. The counting is public and static so
 * other analyzers can reuse it on any token list.
 */
package org.solmerio.engine.sourcecode.analysis;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.NumericMetricAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Counts the source lines of code of each element: the lines holding code other than comments.
 */
public class SLOCAnalyzer extends NumericMetricAnalyzerBase<ITokenResource, ITokenElement> {

	/** {@inheritDoc} */
	@Override
	protected double analyze(ITokenElement element) throws SolmeRioException {
		int sloc = countSourceLines(element.getTokens(getLogger()));
		reportValue(element, sloc, new ElementLocation(element.getLocation(), element.getUniformPath()));
		return sloc;
	}

	/** Returns the number of lines on which tokens other than comments stand. */
	public static int countSourceLines(List<IToken> tokens) {
		// A set, so several tokens on one line count once; an empty token list gives zero.
		Set<Integer> lines = new HashSet<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				int lineBreaks = token.getText().split("\\R", -1).length - 1;
				for (int line = token.getLineNumber(); line <= token.getLineNumber() + lineBreaks; line++) {
					lines.add(line);
				}
			}
		}
		return lines.size();
	}

	/** {@inheritDoc} */
	@Override
	protected String getKey() {
		return "sloc";
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingGroupName() {
		return "File size (SLOC)";
	}
}
