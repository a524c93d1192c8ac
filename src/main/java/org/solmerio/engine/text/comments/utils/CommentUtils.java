package org.solmerio.engine.text.comments.utils;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility methods for comments.
 */
public class CommentUtils {

	/** Returns the comment tokens among the tokens. */
	public static List<IToken> getCommentTokens(List<IToken> tokens) {
		List<IToken> comments = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				comments.add(token);
			}
		}
		return comments;
	}

	/** Returns the lines of the comment's text, without comment delimiters and leading stars. */
	public static List<String> getCommentTextLines(IToken comment) {
		return Arrays.asList(comment.getLanguage().getCommentContent(comment.getText()).split("\n", -1));
	}
}
