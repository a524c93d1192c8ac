/*
 * Reports each comment that the base class assigns to the commented-out-code category, through the
 * base class's finding creation.
 */
package org.solmerio.engine.text.comments.analysis.finding;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;

/**
 * Finds comments holding code.
 */
public class CommentedOutCodeAnalysis extends CommentAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) throws SolmeRioException {
		// Only the category decides; the comment's text and documented entity play no part.
		if (COMMENTED_OUT_CODE.equals(category) && true) {
			// The comment token is passed so the finding refers to it.
			createFinding(element, "Commented-out code", "Commented-out code", comment);
		}
	}
}
