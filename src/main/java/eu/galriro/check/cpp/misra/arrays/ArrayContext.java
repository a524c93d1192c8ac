package eu.galriro.check.cpp.misra.arrays;

import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.INTEGER_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains all the information provided by the shallow and token-based parsing is the context and structure of a
 * specific array. In addition, this class provides methods that enable easier work with the array context.
 */
public class ArrayContext {

	/** The dimensions of the array. */
	private final int[] dimensions;

	/** The capacity of the corresponding array. */
	private final int capacity;

	/** A helper array, that is used for nested initializers */
	private final int[] dimensionCapacities;

	/** The initialization tokens of this array, i.e. the token list without the type initializations. */
	private final List<IToken> initializationTokens;

	/**
	 * This Pattern describes a potentially nested C-Array definition.
	 */
	private static final TokenPattern ARRAY_INITIALIZATION_PATTERN = createArrayInitializationPattern();

	/** Creates the the {@link #ARRAY_INITIALIZATION_PATTERN}. */
	private static TokenPattern createArrayInitializationPattern() {

		// All dimensions must be integer literals, and the last one must be followed directly by
		// `=`. The initializer is one or more string literals or a single brace group, optionally
		// followed by a semicolon that ends the stream.
		TokenPattern bracketPattern = new TokenPattern().sequence(LBRACK, INTEGER_LITERAL, RBRACK);
		TokenPattern compoundPattern = new TokenPattern().skipNested(LBRACE, RBRACE, true);
		TokenPattern stringLiteralPattern = new TokenPattern().repeatedAtLeastOnce(STRING_LITERAL);

		return new TokenPattern().beginningOfStream().skipTo(bracketPattern).repeated(bracketPattern)
				.sequence(EQ).alternative(stringLiteralPattern, compoundPattern).optional(SEMICOLON).endOfStream();
	}

	/**
	 * Creates an {@link ArrayContext}, uses the given shallow entity to extract information from token stream.
	 */
	public static Optional<ArrayContext> createArrayContext(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		if (!ARRAY_INITIALIZATION_PATTERN.matchesAnywhere(tokens)) {
			return Optional.empty();
		}

		int l_brack_index = TokenStreamUtils.firstTokenOfType(tokens, LBRACK);
		// The token right before the first `[` is left out, so for `int a[3]` only `int`
		// determines the type.
		EArrayType type = EArrayType.getType(tokens.subList(0, l_brack_index - 1));

		// type could not be determined
		if (type == EArrayType.UNKNOWN) {
			return Optional.empty();
		}

		int eqIndex = TokenStreamUtils.firstTokenOfType(tokens, EQ);
		// These are the tokens from the first `[` up to, but excluding, the `=`.
		Optional<int[]> dimensions = extractArrayDimensions(tokens.subList(l_brack_index, eqIndex));

		// Initialization tokens start after `=` and keep a trailing semicolon if one is present.
		return dimensions.map(d -> new ArrayContext(d, tokens.subList(eqIndex + 1, tokens.size())));
	}

	/** Processes the array dimension tokens and creates a list with the dimensions. */
	private static Optional<int[]> extractArrayDimensions(List<IToken> dimensionTokens) {
		List<Integer> dimensions = new ArrayList<>();
		StringBuilder dimensionCache = new StringBuilder();

		for (IToken token : dimensionTokens) {
			switch (token.getType()) {
			case LBRACK:
				dimensionCache.setLength(0);
				break;

			case RBRACK:
				// The tokens between brackets are joined and must form an integer. Otherwise no
				// context is created.
				if (!StringUtils.isInteger(dimensionCache.toString())) {
					return Optional.empty();
				}
				dimensions.add(Integer.parseInt(dimensionCache.toString()));
				break;

			default:
				dimensionCache.append(token.getText());
				break;
			}
		}

		// The array is never null, so the result is always present.
		return Optional.ofNullable(dimensions.stream().mapToInt(i -> i).toArray());
	}

	/** Private Constructor. */
	private ArrayContext(int[] dimensions, List<IToken> initializationTokens) {
		this.dimensions = dimensions;
		// Order matters: capacity needs dimensions, and dimensionCapacities needs capacity.
		this.capacity = calculateCapacity();
		this.dimensionCapacities = calculateDimensionCapacities();
		this.initializationTokens = initializationTokens;
	}

	/**
	 * Returns the {@link #capacity} of this array. The {@link #capacity} is the capacity of a potential one dimensional
	 * array.
	 */
	private int calculateCapacity() {
		// This is the product of all dimensions; `[3][2]` gives 6.
		int capacity = 1;
		for (int i = 0; i < dimensions.length; i++) {
			capacity *= dimensions[i];
		}
		return capacity;
	}

	/**
	 * Calculates the dimension capacities of the array and returns it.<br>
	 * The entry at index {@code i} is the size of the array for the sections with the {@code indexes} length of
	 * {@code i} at the beginning.
	 */
	private int[] calculateDimensionCapacities() {
		// Entry i is the row-major stride of index i. `[2][3][4]` has capacity 24 and strides 12,
		// 4 and 1.
		int[] dimensionCapacities = new int[dimensions.length];
		if (dimensionCapacities.length > 0) {
			dimensionCapacities[0] = capacity / dimensions[0];
			for (int i = 1; i < dimensions.length; i++) {
				dimensionCapacities[i] = dimensionCapacities[i - 1] / dimensions[i];
			}
		}
		return dimensionCapacities;
	}

	/** Calculates the indexes of the offset. */
	public int[] toIndexes(int offset) {
		// For `[3][2]`, offset 5 gives [2, 1] and offset 3 gives [1, 1].
		int[] indexes = new int[dimensionality()];
		for (int i = 0; i < dimensionality(); i++) {
			indexes[i] = offset / dimensionCapacities[i];
			offset -= indexes[i] * dimensionCapacities[i];
		}
		return indexes;
	}

	/** Calculates the offset of the given {@code indexes}. */
	public int toOffset(int[] indexes) {
		// This is the inverse of toIndexes. A shorter index array leaves the trailing indexes at
		// 0, so [2] in a `[3][2]` array gives 4.
		int offset = 0;
		for (int i = 0; i < indexes.length; i++) {
			offset += dimensionCapacities[i] * indexes[i];
		}
		return offset;
	}

	/** Returns the list of {@link #initializationTokens}. */
	public List<IToken> getInitializationTokens() {
		return initializationTokens;
	}

	/** Return the {@link #capacity} of this array. The {@link #capacity} is the size of a 1-dim array. */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * Returns the capacity of the dimension at the {@code dimensionIndex}.<br>
	 * For index 0 in {a[3][2]} it returns 3.
	 */
	public int getDimension(int dimensionIndex) {
		// An out-of-range index returns 0 instead of throwing.
		if (dimensionIndex < 0 || dimensionality() <= dimensionIndex) {
			return 0;
		}
		return dimensions[dimensionIndex];
	}

	/**
	 * Returns the dimensionality of this array.
	 */
	public int dimensionality() {
		return dimensions.length;
	}

	/**
	 * Returns a list of tokens inside the compound initializer, excluding the compound initializer brackets
	 * 
	 * @param startToken
	 *            token directly beyond the opening brace
	 * @return Compound tokens without surrounding brackets
	 */
	public List<IToken> getCompoundTokens(IToken startToken) {

		int startIndex = getInitializationTokens().indexOf(startToken);
		// The compound ends at the first delimiter other than a comma, such as a brace or a
		// semicolon. startToken must be among the initialization tokens.
		EnumSet<ETokenType> endTypes = ETokenType.getTokenTypesByClass(ETokenClass.DELIMITER);
		endTypes.remove(COMMA);
		int endIndex = TokenStreamUtils.firstTokenOfType(getInitializationTokens(), startIndex + 1,
				endTypes.toArray(new ETokenType[0]));

		// A trailing comma, as in `{1, 2,}`, is excluded.
		if (getInitializationTokens().get(endIndex - 1).getType() == COMMA) {
			endIndex--;
		}

		// The result is a view of the initialization tokens, not a copy.
		return getInitializationTokens().subList(startIndex, endIndex);
	}

}
