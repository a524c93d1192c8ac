package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A check base class that can be used to implement checks for certain token
 * patterns within an entity.
 */
public abstract class EntityTokenPatternCheckBase extends EntityTokenCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		TokenPattern pattern = getFindingPattern();
		// One finding is created per match. An empty match list yields no findings.
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			// Group 0 is the whole match, so the finding spans from its first to its last token.
			List<IToken> matchedTokens = match.groupTokens(0);
			String message = getFindingMessage(matchedTokens);
			createFinding(message, matchedTokens.get(0),
					CollectionUtils.getLast(matchedTokens));
		}
	}

	/** Returns the pattern for which to create warnings. */
	protected abstract TokenPattern getFindingPattern();

	/**
	 * Returns the message for the warning which is created for each match. The
	 * passed tokens are exactly the ones which are the match for the group
	 * with index 0.
	 */
	protected abstract String getFindingMessage(List<IToken> matchedTokens);

}
