/*
 * Reports inline comments with fewer than two distinct words.
 */
package org.solmerio.engine.text.comments.analysis.finding;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;

/**
 * Finds inline comments of less than two words.
 */
public class ShortInlineCommentAnalysis extends CommentAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) throws SolmeRioException {
		if (INLINE.equals(category) && getWords(comment).size() < 2) {
			createFinding(element, "Short inline comment", "Inline comment with less than two words", comment);
		}
	}
}
