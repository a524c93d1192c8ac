/*
 * Reports inline comments whose text contains an exclamation or question mark anywhere.
 */
package org.solmerio.engine.text.comments.analysis.finding;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;

/**
 * Finds inline comments holding exclamation or question marks (signs of doubt or warnings).
 */
public class ExclamationQuestionMarkAnalysis extends CommentAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) throws SolmeRioException {
		// The pattern runs on the raw token text, and (?s) lets the dot match line breaks, so a
		// mark on any line matches; for example, a two-line comment whose second line ends in '?'
		// is reported.
		if (INLINE.equals(category) && comment.getText().matches("(?s).*[!?].*")) {
			createFinding(element, "Exclamation or question mark", "Inline comment with exclamation or question mark", comment);
		}
	}
}
