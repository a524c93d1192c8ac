package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pattern over token lists, built like a regular expression: each builder call appends one part
 * (a sequence, an optional or repeated sequence, alternatives, nested-block skips, stream
 * anchors). Elements of parts are token types, collections of token types or nested patterns.
 * {@link #group(int)} captures the tokens of the last part. Matching backtracks.
 */
public class TokenPattern {

	/** The key under which the whole match is recorded. */
	/* package */static final int WHOLE_MATCH = -1;

	/** The parts. */
	private final List<IPart> parts = new ArrayList<>();

	/** Appends the elements, to be matched one after the other. */
	public TokenPattern sequence(Object... elements) {
		parts.add(sequencePart(elements));
		return this;
	}

	/** Appends the elements as sequence that may be absent. */
	public TokenPattern optional(Object... elements) {
		IPart sequence = sequencePart(elements);
		parts.add((tokens, position, groups, next) -> sequence.match(tokens, position, groups, next)
				|| next.match(position, groups));
		return this;
	}

	/** Appends the elements as sequence repeated any number of times. */
	public TokenPattern repeated(Object... elements) {
		parts.add(repetition(sequencePart(elements)));
		return this;
	}

	/** Appends the elements as sequence repeated at least once. */
	public TokenPattern repeatedAtLeastOnce(Object... elements) {
		IPart sequence = sequencePart(elements);
		IPart rest = repetition(sequence);
		parts.add((tokens, position, groups, next) -> sequence.match(tokens, position, groups,
				(end, endGroups) -> rest.match(tokens, end, endGroups, next)));
		return this;
	}

	/** Appends alternatives: exactly one of the elements matches. */
	public TokenPattern alternative(Object... elements) {
		List<IPart> alternatives = new ArrayList<>();
		for (Object element : elements) {
			alternatives.add(element(element));
		}
		parts.add((tokens, position, groups, next) -> {
			for (IPart alternative : alternatives) {
				if (alternative.match(tokens, position, groups, next)) {
					return true;
				}
			}
			return false;
		});
		return this;
	}

	/**
	 * Appends a block opened by the opening type and ended by the matching closing type; if
	 * optional, the block may be absent.
	 */
	public TokenPattern skipNested(ETokenType openingType, ETokenType closingType, boolean optional) {
		parts.add((tokens, position, groups, next) -> {
			if (position < tokens.size() && tokens.get(position).getType() == openingType) {
				int depth = 0;
				for (int i = position; i < tokens.size(); i++) {
					ETokenType type = tokens.get(i).getType();
					if (type == openingType) {
						depth++;
					} else if (type == closingType && --depth == 0) {
						return next.match(i + 1, groups);
					}
				}
				return false;
			}
			return optional && next.match(position, groups);
		});
		return this;
	}

	/** Appends: any tokens (as few as possible), then the elements. */
	public TokenPattern skipTo(Object... elements) {
		IPart sequence = sequencePart(elements);
		parts.add((tokens, position, groups, next) -> {
			for (int i = position; i <= tokens.size(); i++) {
				if (sequence.match(tokens, i, groups, next)) {
					return true;
				}
			}
			return false;
		});
		return this;
	}

	/** Appends an anchor at the beginning of the token list. */
	public TokenPattern beginningOfStream() {
		parts.add((tokens, position, groups, next) -> position == 0 && next.match(position, groups));
		return this;
	}

	/** Appends an anchor at the end of the token list. */
	public TokenPattern endOfStream() {
		parts.add((tokens, position, groups, next) -> position == tokens.size() && next.match(position, groups));
		return this;
	}

	/** Appends a check that none of the elements follows (consumes nothing). */
	public TokenPattern notFollowedBy(Object... elements) {
		IPart alternatives = new TokenPattern().alternative(elements).asPart();
		parts.add((tokens, position, groups, next) -> !alternatives.match(tokens, position, groups,
				(end, endGroups) -> true) && next.match(position, groups));
		return this;
	}

	/** Appends a check that the previous token is none of the elements (consumes nothing). */
	public TokenPattern notPrecededBy(Object... elements) {
		IPart alternatives = new TokenPattern().alternative(elements).asPart();
		parts.add((tokens, position, groups, next) -> (position == 0 || !alternatives.match(tokens, position - 1,
				groups, (end, endGroups) -> end == position)) && next.match(position, groups));
		return this;
	}

	/** Captures the tokens of the last part as the group of the given index. */
	public TokenPattern group(int index) {
		IPart last = parts.remove(parts.size() - 1);
		parts.add((tokens, position, groups, next) -> last.match(tokens, position, groups, (end, endGroups) -> {
			Map<Integer, int[]> captured = new HashMap<>(endGroups);
			captured.put(index, new int[] { position, end });
			return next.match(end, captured);
		}));
		return this;
	}

	/** Returns the match at the start of the tokens, or <code>null</code>. */
	public TokenPatternMatch matchAtStartOf(List<IToken> tokens) {
		return matchAt(tokens, 0);
	}

	/** Returns whether the pattern matches at any position of the tokens. */
	public boolean matchesAnywhere(List<IToken> tokens) {
		for (int i = 0; i <= tokens.size(); i++) {
			if (matchAt(tokens, i) != null) {
				return true;
			}
		}
		return false;
	}

	/** Returns the non-overlapping matches, searched from the start. */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		List<TokenPatternMatch> result = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			TokenPatternMatch match = matchAt(tokens, i);
			if (match == null) {
				i++;
			} else {
				result.add(match);
				i = Math.max(i + 1, match.getEnd());
			}
		}
		return result;
	}

	/** Returns the match starting at the position, or <code>null</code>. */
	private TokenPatternMatch matchAt(List<IToken> tokens, int start) {
		List<TokenPatternMatch> result = new ArrayList<>();
		asPart().match(tokens, start, new HashMap<>(), (end, groups) -> {
			Map<Integer, int[]> allGroups = new HashMap<>(groups);
			allGroups.put(WHOLE_MATCH, new int[] { start, end });
			allGroups.putIfAbsent(0, new int[] { start, end });
			result.add(new TokenPatternMatch(tokens, allGroups));
			return true;
		});
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}

	/** Returns this pattern as part of another. */
	private IPart asPart() {
		return (tokens, position, groups, next) -> matchParts(0, tokens, position, groups, next);
	}

	/** Matches the parts from the given index on. */
	private boolean matchParts(int partIndex, List<IToken> tokens, int position, Map<Integer, int[]> groups,
			IContinuation next) {
		if (partIndex == parts.size()) {
			return next.match(position, groups);
		}
		return parts.get(partIndex).match(tokens, position, groups,
				(end, endGroups) -> matchParts(partIndex + 1, tokens, end, endGroups, next));
	}

	/** Returns the part matching the elements one after the other. */
	private static IPart sequencePart(Object[] elements) {
		TokenPattern pattern = new TokenPattern();
		for (Object element : elements) {
			pattern.parts.add(element(element));
		}
		return pattern.asPart();
	}

	/** Returns the part matching any number of repetitions of the given part (greedy). */
	private static IPart repetition(IPart part) {
		return new IPart() {
			/** {@inheritDoc} */
			@Override
			public boolean match(List<IToken> tokens, int position, Map<Integer, int[]> groups, IContinuation next) {
				return part.match(tokens, position, groups,
						(end, endGroups) -> end > position && match(tokens, end, endGroups, next))
						|| next.match(position, groups);
			}
		};
	}

	/** Returns the part matching one element: a token type, a collection of them or a pattern. */
	private static IPart element(Object element) {
		if (element instanceof TokenPattern) {
			return ((TokenPattern) element).asPart();
		}
		if (element instanceof ETokenType || element instanceof Collection) {
			return (tokens, position, groups, next) -> position < tokens.size()
					&& (element.equals(tokens.get(position).getType())
							|| element instanceof Collection && ((Collection<?>) element).contains(tokens.get(position).getType()))
					&& next.match(position + 1, groups);
		}
		throw new IllegalArgumentException("Unsupported pattern element " + element);
	}

	/** A part of a pattern. */
	private interface IPart {

		/** Matches at the position and calls the continuation with each possible end. */
		boolean match(List<IToken> tokens, int position, Map<Integer, int[]> groups, IContinuation next);
	}

	/** What follows a part. */
	private interface IContinuation {

		/** Matches the rest from the given position; returns whether the whole pattern matched. */
		boolean match(int position, Map<Integer, int[]> groups);
	}
}
