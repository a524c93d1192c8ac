package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Utility methods for searching token lists by token type. Methods returning an index return -1
 * if nothing is found.
 */
public class TokenStreamUtils {

	/** Returns the index of the first token of one of the types, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, 0, tokens.size(), types);
	}

	/** Returns the index of the first token of one of the types at or after the start, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int start, ETokenType... types) {
		return firstTokenOfType(tokens, start, tokens.size(), types);
	}

	/** Returns the index of the first token of one of the types between start and end, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int start, int end, ETokenType... types) {
		Set<ETokenType> typeSet = asSet(types);
		for (int i = Math.max(0, start); i < Math.min(end, tokens.size()); i++) {
			if (typeSet.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the last token of one of the types, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, ETokenType... types) {
		Set<ETokenType> typeSet = asSet(types);
		for (int i = tokens.size() - 1; i >= 0; i--) {
			if (typeSet.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first occurrence of the type sequence at or after the start, or -1. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int start, ETokenType... sequence) {
		return firstTokenOfTypeSequence(tokens, start, tokens.size(), sequence);
	}

	/**
	 * Returns the index of the first occurrence of the type sequence that starts between start and
	 * end, or -1.
	 */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int start, int end, ETokenType... sequence) {
		for (int i = Math.max(0, start); i < Math.min(end, tokens.size()); i++) {
			if (hasTokenTypeSequence(tokens, i, sequence)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the start indices of all occurrences of the type sequence at or after the start. */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int start, ETokenType... sequence) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, start); i < tokens.size(); i++) {
			if (hasTokenTypeSequence(tokens, i, sequence)) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns whether the type sequence stands at the given index. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int index, ETokenType... sequence) {
		if (index < 0 || index + sequence.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < sequence.length; i++) {
			if (tokens.get(index + i).getType() != sequence[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the token types at the given index are the given ones. */
	public static boolean tokenTypesAt(List<IToken> tokens, int index, ETokenType... types) {
		return hasTokenTypeSequence(tokens, index, types);
	}

	/** Returns whether the tokens start with the type sequence. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... sequence) {
		return hasTokenTypeSequence(tokens, 0, sequence);
	}

	/** Returns whether the token types are exactly the given ones. */
	public static boolean hasTypes(List<IToken> tokens, ETokenType[] types) {
		return tokens.size() == types.length && hasTokenTypeSequence(tokens, 0, types);
	}

	/** Returns whether a token of one of the types is among the tokens. */
	public static boolean contains(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, types) >= 0;
	}

	/** Returns whether tokens of all the types are among the tokens. */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		for (ETokenType type : types) {
			if (!contains(tokens, type)) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether a token of one of the types is among the tokens. */
	public static boolean containsAny(List<IToken> tokens, Set<ETokenType> types) {
		return !findAll(tokens, types).isEmpty();
	}

	/** Returns whether a token of one of the types is between start and end. */
	public static boolean containsAny(List<IToken> tokens, int start, int end, ETokenType... types) {
		return firstTokenOfType(tokens, start, end, types) >= 0;
	}

	/** Returns the indices of all tokens of one of the types. */
	public static List<Integer> findAll(List<IToken> tokens, Set<ETokenType> types) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (types.contains(tokens.get(i).getType())) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Returns the index of the token closing a nesting opened just before the start, or -1 if it
	 * is not closed.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int start, ETokenType openingType,
			ETokenType closingType) {
		return findMatchingClosingToken(tokens, start, EnumSet.of(openingType), EnumSet.of(closingType));
	}

	/**
	 * Returns the index of the token closing a nesting opened just before the start, or -1 if it
	 * is not closed.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int start, Set<ETokenType> openingTypes,
			Set<ETokenType> closingTypes) {
		int depth = 1;
		for (int i = Math.max(0, start); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Splits the tokens at the tokens of the separator type (which are dropped). */
	public static List<List<IToken>> split(List<IToken> tokens, ETokenType separator) {
		List<List<IToken>> parts = new ArrayList<>();
		int partStart = 0;
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == separator) {
				parts.add(tokens.subList(partStart, i));
				partStart = i + 1;
			}
		}
		parts.add(tokens.subList(partStart, tokens.size()));
		return parts;
	}

	/**
	 * Splits the tokens at the separators that are not nested between opening and closing tokens.
	 */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separator,
			ETokenType openingType, ETokenType closingType) {
		List<List<IToken>> parts = new ArrayList<>();
		int partStart = 0;
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == openingType) {
				depth++;
			} else if (type == closingType && depth > 0) {
				depth--;
			} else if (type == separator && depth == 0) {
				parts.add(tokens.subList(partStart, i));
				partStart = i + 1;
			}
		}
		parts.add(tokens.subList(partStart, tokens.size()));
		return parts;
	}

	/** Returns the types as set. */
	private static Set<ETokenType> asSet(ETokenType[] types) {
		if (types.length == 0) {
			return Collections.emptySet();
		}
		return EnumSet.copyOf(Arrays.asList(types));
	}
}
