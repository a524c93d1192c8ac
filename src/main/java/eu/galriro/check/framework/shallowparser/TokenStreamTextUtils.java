package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Utility methods for searching token lists by token text. Methods returning an index return -1
 * if nothing is found.
 */
public class TokenStreamTextUtils {

	/** Returns the index of the first token with the given text, or -1. */
	public static int findFirst(List<IToken> tokens, String text) {
		return findFirst(tokens, Collections.singleton(text));
	}

	/** Returns the index of the first token with one of the given texts, or -1. */
	public static int findFirst(List<IToken> tokens, Set<String> texts) {
		for (int i = 0; i < tokens.size(); i++) {
			if (texts.contains(tokens.get(i).getText())) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token between start and end with the given text, or -1. */
	public static int findFirst(List<IToken> tokens, int start, int end, String text) {
		for (int i = Math.max(0, start); i < Math.min(end, tokens.size()); i++) {
			if (tokens.get(i).getText().equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token between start and end with the text in any case, or -1. */
	public static int findFirstCaseInsensitive(List<IToken> tokens, int start, int end, String text) {
		for (int i = Math.max(0, start); i < Math.min(end, tokens.size()); i++) {
			if (tokens.get(i).getText().equalsIgnoreCase(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the texts of the tokens from the index on are the given ones. */
	public static boolean hasSequence(List<IToken> tokens, int index, String... texts) {
		if (index < 0 || index + texts.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < texts.length; i++) {
			if (!tokens.get(index + i).getText().equals(texts[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index of the first token at or after the start that has the given type and
	 * starts the given text sequence, or -1.
	 */
	public static int findSequence(List<IToken> tokens, int start, ETokenType firstType, String... texts) {
		for (int i = Math.max(0, start); i < tokens.size(); i++) {
			if (tokens.get(i).getType() == firstType && hasSequence(tokens, i, texts)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the texts of the tokens concatenated. */
	public static String concatTokenTexts(List<IToken> tokens) {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			builder.append(token.getText());
		}
		return builder.toString();
	}
}
