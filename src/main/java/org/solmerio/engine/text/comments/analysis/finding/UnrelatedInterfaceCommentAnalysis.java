package org.solmerio.engine.text.comments.analysis.finding;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;

/**
 * Finds comments of types, methods and attributes that share no word with the documented name.
 */
public class UnrelatedInterfaceCommentAnalysis extends CommentAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) throws SolmeRioException {
		if (INTERFACE.equals(category) && isUnrelated(comment, documentedEntity)) {
			createFinding(element, "Unrelated interface comment", "Interface comment unrelated to the name", comment);
		}
	}

	/** Returns whether the comment has words but none of the words of the entity's name. */
	private static boolean isUnrelated(IToken comment, ShallowEntity entity) {
		if (entity == null || entity.getName() == null) {
			return false;
		}
		Set<String> words = getWords(comment);
		return !words.isEmpty() && Collections.disjoint(words, getIdentifierWords(entity.getName()));
	}
}
