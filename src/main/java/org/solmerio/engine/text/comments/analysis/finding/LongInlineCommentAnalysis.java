/*
 * Reports inline comments whose text spans more than ten lines.
 */
package org.solmerio.engine.text.comments.analysis.finding;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;

/**
 * Finds inline comments longer than ten lines.
 */
public class LongInlineCommentAnalysis extends CommentAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) throws SolmeRioException {
		// \R splits at any line-break sequence, so CRLF counts once; eleven lines give eleven
		// parts and are reported, ten are not, and split drops trailing empty parts, so a final
		// break adds nothing.
		if (INLINE.equals(category) && comment.getText().split("\\R").length > 10) {
			createFinding(element, "Long inline comment", "Inline comment with more than ten lines", comment);
		}
	}
}
