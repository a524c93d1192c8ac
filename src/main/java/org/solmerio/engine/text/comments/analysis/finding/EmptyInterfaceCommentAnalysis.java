/*
 * Reports each interface comment for which the base class's word extraction finds no word.
 */
package org.solmerio.engine.text.comments.analysis.finding;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;

/**
 * Finds comments of types, methods and attributes without any text.
 */
public class EmptyInterfaceCommentAnalysis extends CommentAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) throws SolmeRioException {
		// The category test comes first, so getWords runs only for interface comments; a single
		// returned word is enough to avoid the finding.
		if (INTERFACE.equals(category) && getWords(comment).isEmpty()) {
			// The comment token is passed so the finding points at the empty comment.
			createFinding(element, "Empty interface comment", "Interface comment without text", comment);
		}
	}
}
