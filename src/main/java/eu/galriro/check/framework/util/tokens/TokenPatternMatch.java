package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A match of a {@link TokenPattern}: the token ranges of its groups. Group 0 is the whole match
 * unless the pattern defines a group 0 of its own.
 */
public class TokenPatternMatch {

	/** The matched token list. */
	private final List<IToken> tokens;

	/** The start (inclusive) and end (exclusive) index of each group. */
	private final Map<Integer, int[]> groups;

	/** Constructor. */
	/* package */TokenPatternMatch(List<IToken> tokens, Map<Integer, int[]> groups) {
		this.tokens = tokens;
		this.groups = groups;
	}

	/** Returns the tokens of the group (empty if the group did not take part in the match). */
	public List<IToken> groupTokens(int group) {
		int[] range = groups.get(group);
		if (range == null) {
			return Collections.emptyList();
		}
		return tokens.subList(range[0], range[1]);
	}

	/** Returns the texts of the group's tokens, concatenated. */
	public String groupString(int group) {
		StringBuilder builder = new StringBuilder();
		for (IToken token : groupTokens(group)) {
			builder.append(token.getText());
		}
		return builder.toString();
	}

	/** Returns the index after the last token of the whole match. */
	/* package */int getEnd() {
		return groups.get(TokenPattern.WHOLE_MATCH)[1];
	}
}
