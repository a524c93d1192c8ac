package org.solmerio.engine.text.comments.analysis.finding;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;

/**
 * Finds comments of types, methods and attributes whose words all stem from the documented name.
 */
public class TrivialInterfaceCommentAnalysis extends CommentAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) throws SolmeRioException {
		if (INTERFACE.equals(category) && isTrivial(comment, documentedEntity)) {
			createFinding(element, "Trivial interface comment", "Interface comment only repeats the name", comment);
		}
	}

	/** Returns whether all words of the comment stem from the name of the entity. */
	private static boolean isTrivial(IToken comment, ShallowEntity entity) {
		if (entity == null || entity.getName() == null) {
			return false;
		}
		Set<String> words = getWords(comment);
		return !words.isEmpty() && getIdentifierWords(entity.getName()).containsAll(words);
	}
}
