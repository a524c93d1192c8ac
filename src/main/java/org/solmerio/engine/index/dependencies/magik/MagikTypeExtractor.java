package org.solmerio.engine.index.dependencies.magik;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extracts types and procedures defined in Magik code.
 */
public class MagikTypeExtractor extends TypeExtractorBase {

	/** The prefix for procedure identifiers */
	public static final String PROCEDURE_PREFIX = "proc:";

	/**
	 * The procedures that we consider to be type defining, mapped to the index of the
	 * parameter that lists the referenced types.
	 */
	static final Map<String, Integer> TYPE_DEFINING_PROCEDURES = new HashMap<>();

	static {
		// Parameter indices are zero-based, so 2 selects the third argument and 1 selects the
		// second.
		TYPE_DEFINING_PROCEDURES.put("def_slotted_exemplar", 2);
		TYPE_DEFINING_PROCEDURES.put("def_mixin", 1);
	}

	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) {
		// Comments and end-of-line tokens are removed, so the patterns also match across line
		// breaks.
		List<IToken> tokens = clearTokens(ScannerUtils.getTokens(content, ELanguage.MAGIK));

		List<String> types = new ArrayList<String>();

		// The bound keeps i + 3 valid for the four-token type definition pattern.
		for (int i = 0; i < tokens.size() - 3; ++i) {
			if (isTypeDefinitionAt(tokens, i)) {
				// The token at i + 3 is the identifier after the colon, as in "def_mixin(:foo"
				// giving "foo".
				types.add(tokens.get(i + 3).getText());
			} else if (isProcedureDefinitionAt(tokens, i)) {
				// The prefix keeps procedure names apart from type names. MagikDependencyExtractor
				// builds the same prefixed name when it resolves plain calls.
				types.add(PROCEDURE_PREFIX + tokens.get(i).getText());
			}
		}

		return toTypes(types);
	}

	/**
	 * Determines whether we have a type definition of the form:
	 * 
	 * <identifier> ( : <identifier> ...
	 * 
	 * At the same time, the identifier is important, because of the known set of methods
	 * we check for.
	 */
	static boolean isTypeDefinitionAt(List<IToken> tokens, int index) {
		// Only names that are keys of TYPE_DEFINING_PROCEDURES count. This lets callers read the
		// parameter index without a null check.
		return TokenStreamUtils.tokenTypesAt(tokens, index, ETokenType.IDENTIFIER, ETokenType.LPAREN,
				ETokenType.COLON, ETokenType.IDENTIFIER)
				&& TYPE_DEFINING_PROCEDURES.containsKey(tokens.get(index).getText());
	}

	/**
	 * Determines whether we have a procedure definition of the form:
	 * 
	 * <identifier> <assignment> proc ...
	 */
	private static boolean isProcedureDefinitionAt(List<IToken> tokens, int index) {
		return TokenStreamUtils.tokenTypesAt(tokens, index, ETokenType.IDENTIFIER, ETokenType.ASSIGN,
				ETokenType.PROC);
	}

	/**
	 * Returns a new list of tokens reduced to those which are part of the code (i.e.
	 * without comments and end-of-line tokens).
	 */
	static List<IToken> clearTokens(List<IToken> tokens) {
		return CollectionUtils.filter(tokens,
				MagikTypeExtractor::isNonCommentOrWhitespaceToken);
	}

	/**
	 * Returns {@code true} iff the given token is neither a comment nor an end-of-line
	 * token.
	 */
	private static boolean isNonCommentOrWhitespaceToken(IToken token) {
		return token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT
				&& token.getType() != ETokenType.EOL;
	}

}
