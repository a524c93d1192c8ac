package eu.galriro.check.cpp.misra.arrays;

import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.INTEGER_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.ETokenClass.DELIMITER;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * This class is an automaton for analyzing array initializers.
 */
class ArrayAutomaton {

	/**
	 * Compound tokens start at the `{` and already include the `}` when checked, so only exactly
	 * `{ n }` matches. Whether n is 0 is tested separately.
	 */
	private static final TokenPattern SIMPLE_INITIALIZATION_PATTERN = new TokenPattern().beginningOfStream()
			.sequence(LBRACE, INTEGER_LITERAL, RBRACE).endOfStream();

	/**
	 * These tokens may start a new sub-array: a brace, a string literal or a designator bracket.
	 */
	private static final EnumSet<ETokenType> COMPOUND_TOKEN_TYPES = EnumSet.of(LBRACE, STRING_LITERAL, LBRACK);

	/** The {@link ArrayContext}. */
	private ArrayContext arrayContext;

	/** The elements of the array. */
	private ArrayElement[] elements;

	/** The current nesting depth. */
	private int nestingDepth;

	/** The current offset. */
	private int offset;

	/** The current compound tokens. */
	private List<IToken> compoundTokens = new ArrayList<>();

	/** {@code true} if integer literals can be indexes. */
	private boolean designatedInitializer = false;

	/** A cache for the indexes. */
	private List<Integer> designationCache = new ArrayList<>();

	/** {@code true} if the current compound is designated. */
	private boolean designated = false;

	/** A quantity for adding definitions. */
	private int addValue = 1;

	/** {@code true} if a new compound is expected. */
	private boolean compoundExpected = false;

	/** The compound findings that needs to be reported. */
	private final List<IToken> compoundFindings = new ArrayList<>();

	private ArrayAutomaton(ArrayContext arrayContext) {
		this.arrayContext = arrayContext;
		this.elements = new ArrayElement[arrayContext.getCapacity()];
	}

	/**
	 * Parses the {@link ArrayContext} and returns the {@link ArrayAutomaton}.
	 */
	protected static ArrayAutomaton parse(ArrayContext arrayContext) {
		ArrayAutomaton automaton = new ArrayAutomaton(arrayContext);
		for (IToken token : arrayContext.getInitializationTokens()) {
			automaton.handleToken(token);
		}
		return automaton;
	}

	/** Handles the given {@link IToken}. */
	private void handleToken(IToken token) {
		// The token is added before dispatching, so checkCompoundTokens sees the closing brace.
		compoundTokens.add(token);
		if (compoundExpected && !COMPOUND_TOKEN_TYPES.contains(token.getType())) {
			addCompoundFinding(token);
		}
		// The expectation holds for exactly one token.
		compoundExpected = false;
		switch (token.getType().getTokenClass()) {

		case DELIMITER:
			handleDelimiter(token);
			break;

		case OPERATOR:
			handleOperator(token);
			break;

		default:
			handleNonDelimiter(token);
			break;
		}
	}

	/**
	 * Handles the {@link ETokenType#getTokenClass() DELIMITER} tokens.
	 */
	private void handleDelimiter(IToken token) {
		switch (token.getType()) {

		case LBRACE:
			resetCompoundTokens(token);
			nestingDepth++;
			break;

		case RBRACE:
			checkCompoundTokens();
			nestingDepth--;
			break;

		case LBRACK:
			if (!designatedInitializer) {
				designatedInitializer = true;
				designationCache = new ArrayList<>();
			}
			// A designation starts a new element, which must be counted again.
			addValue = 1;
			break;

		case COMMA:
			// Each comma moves one element on. A move into another row expects a brace next. In
			// `int a[2][3]`, offset 2 to 3 turns [0][2] into [1][0].
			compoundExpected = changedCompound(offset, ++offset);
			designated = false;
			addValue = 1;
			break;

		default:
			break;

		}
	}

	/**
	 * Handles the {@link ETokenType#getTokenClass() OPERATOR} tokens.
	 */
	private void handleOperator(IToken token) {
		if (token.getType() == EQ && designatedInitializer) {
			designatedInitializer = false;
			designated = true;
			// Bracketed integers beyond the dimensionality are ignored. Missing trailing indexes
			// count as 0 in toOffset.
			int[] designationIndexes = designationCache.stream().mapToInt(i -> i).limit(arrayContext.dimensionality())
					.toArray();
			offset = arrayContext.toOffset(designationIndexes);
			compoundExpected = changedCompound(offset - 1, offset);
		}
	}

	/**
	 * Handles the all other tokens.
	 */
	private void handleNonDelimiter(IToken token) {
		switch (token.getType()) {

		case STRING_LITERAL:
			// Adjacent string literals form one value, so only the first literal of a run defines
			// elements.
			if (compoundTokens.size() > 1
					&& compoundTokens.get(compoundTokens.size() - 2).getType() == STRING_LITERAL) {
				break;
			}

			// A string literal fills an innermost row. In `char a[2][4] = {"ab", "cd"}` the first
			// literal fills offsets 0 to 3 and the second, after the comma, fills 4 to 7.
			if (offset != 0 && !changedCompound(offset - 1, offset)) {
				offset = getLastCompoundIndex();
			}
			handleStringLiteral();
			break;

		// An integer outside a designator falls through to default and counts as an element.
		case INTEGER_LITERAL:
			if (designatedInitializer) {
				designationCache.add(Integer.parseInt(token.getText()));
				break;
			}

		default:
			handleElement();
			break;

		}
	}

	/**
	 * Handles {@link ETokenType#STRING_LITERAL} tokens.
	 */
	private void handleStringLiteral() {
		nestingDepth++;
		fillCompound();
		nestingDepth--;
	}

	/**
	 * Handles the array elements. May have side effects, {@link #addValue} will be {@code 0} afterwards.
	 */
	private void handleElement() {
		// Designator tokens never define elements. addValue makes a multi-token value such as `x +
		// 1` count once per comma.
		if (!designatedInitializer) {
			if (addValue > 0) {
				handleDefinition(offset, designated);
			}
			addValue = 0;
		}
	}

	/**
	 * Handles the definition of elements. Each call counts as one initialization of the element at {@code offset}.
	 */
	private void handleDefinition(int offset, boolean designated) {
		// Null means never initialized. The offset must be below the capacity.
		if (elements[offset] == null) {
			elements[offset] = new ArrayElement();
		}
		elements[offset].increase(designated);
	}

	/**
	 * Adds the given {@code token} to the {@link #compoundFindings} list if it is not a one-dim initialization list.
	 */
	private void addCompoundFinding(IToken token) {
		List<IToken> tokens = arrayContext.getInitializationTokens();
		int index = tokens.indexOf(token);

		// This is reached only after a comma or `=`, so the index is at least 1. A value right
		// after `=` is reported only when a comma and another non-delimiter follow it.
		if (tokens.get(index - 1).getType() != EQ) {
			compoundFindings.add(token);
		} else {
			index++;
			if (index < tokens.size() && tokens.get(index).getType() == COMMA) {
				index++;
				if (index < tokens.size() && tokens.get(index).getType().getTokenClass() != DELIMITER) {
					compoundFindings.add(token);
				}
			}
		}
	}

	/**
	 * Replaces {@link #compoundTokens} with a new list that only contains the given {@code token}.
	 */
	private void resetCompoundTokens(IToken token) {
		compoundTokens = new ArrayList<>();
		compoundTokens.add(token);
	}

	/**
	 * Checks whether the compoundTokens are a single zero initializer ({@code {0}}).<br>
	 * If so, the remaining elements of the current compound are defined.
	 */
	private void checkCompoundTokens() {
		if (SIMPLE_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens)
				&& (Integer.parseInt(compoundTokens.get(1).getText()) == 0)) {
			// In `{0}` the zero defines its own element, and the rest of the row is then filled.
			// For `int a[2][3]`, a first row of `{0}` defines offset 0, then offsets 1 and 2.
			offset++;
			fillCompound();
		}
	}

	/**
	 * Compares two offsets and checks if any index except the last one has changed.
	 */
	private boolean changedCompound(int oldOffset, int newOffset) {
		int[] oldIndexes = arrayContext.toIndexes(oldOffset);
		int[] newIndexes = arrayContext.toIndexes(newOffset);
		boolean changed = false;
		// The last index is skipped, so for a one-dimensional array this always returns false.
		for (int i = oldIndexes.length - 2; i >= 0; i--) {
			changed |= oldIndexes[i] != newIndexes[i];
		}
		return changed;
	}

	/**
	 * Fills the current compound.
	 */
	private void fillCompound() {
		int endOffset = getLastCompoundIndex();
		while (offset < endOffset) {
			handleDefinition(offset++, designated);
		}
		// The end offset is inclusive.
		handleDefinition(offset, designated);
	}

	/**
	 * Returns the last {@code offset} of the current compound.
	 */
	private int getLastCompoundIndex() {
		int[] indexes = arrayContext.toIndexes(offset);
		// nestingDepth must be at least 1. When it exceeds the dimensionality, the offset is
		// returned unchanged.
		if (indexes.length >= nestingDepth) {
			indexes[nestingDepth - 1] = arrayContext.getDimension(nestingDepth - 1) - 1;
		}
		return arrayContext.toOffset(indexes);
	}

	/**
	 * Returns {@code true} if the array is fully initialized.
	 */
	protected boolean isFullyInitialized() {
		boolean allDefined = true;
		boolean allDesignated = true;
		for (ArrayElement entry : elements) {
			allDefined &= entry != null;
			allDesignated &= (entry == null || entry.isDesignated());
		}
		// If no element is defined, allDesignated stays true, so such an array counts as fully
		// initialized.
		return allDefined || allDesignated;
	}

	/**
	 * Returns {@code true} if an element was multiply initialized.
	 */
	protected boolean anyMultipleInitialization() {
		for (ArrayElement entry : elements) {
			if (entry != null && entry.isMultiplyInitialized()) {
				return true;
			}
		}
		return false;
	}

	protected List<IToken> getCompoundFindings() {
		return compoundFindings;
	}

	/**
	 * Returns a multidimensional list of indexes for every value that is multiple initialized
	 */
	public List<int[]> getMultipleInitializations() {
		List<int[]> indexes = new ArrayList<>();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] != null && elements[i].isMultiplyInitialized()) {
				indexes.add(arrayContext.toIndexes(i));
			}
		}
		return indexes;
	}
}
