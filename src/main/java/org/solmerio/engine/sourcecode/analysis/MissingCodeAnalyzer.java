/*
 * Reports each source element whose tokens are all comments with one finding in the Code Anomalies
 * category, group Missing code, located at the whole element rather than at a text region.
 */
package org.solmerio.engine.sourcecode.analysis;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Finds source files without code: files that hold nothing but comments and whitespace.
 */
public class MissingCodeAnalyzer extends FindingAnalyzerBase {

	/** The root of the tree. */
	private ITokenResource root;

	/** {@inheritDoc} */
	@Override
	protected void setUp(ITokenResource root) {
		// The base setup still runs so its report is initialised; the root is kept here because
		// the base keeps its report private.
		super.setUp(root);
		this.root = root;
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		List<IToken> tokens = element.getTokens(getLogger());
		// allMatch is true for an empty stream, so an element with no tokens at all is reported as
		// well.
		if (tokens.stream().allMatch(token -> token.getType().getTokenClass() == ETokenClass.COMMENT)) {
			FindingUtils.createAndAttachFinding(
					NodeUtils.getFindingReport(root).getOrCreateCategory("Code Anomalies")
							.getOrCreateFindingGroup("Missing code"),
					"The file contains no code", element,
					new ElementLocation(element.getLocation(), element.getUniformPath()), FINDINGS_KEY);
		}
	}
}
