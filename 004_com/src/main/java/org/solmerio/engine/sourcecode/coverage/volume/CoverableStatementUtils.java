package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility methods for filtering lists of shallow entities in order to identify
 * statements that can be covered.
 */
public class CoverableStatementUtils {

	/** Token types that make a statement relevant for coverage */
	private static final EnumSet<ETokenType> COVERAGE_REQUIRED_TOKENTYPES = EnumSet.of(ETokenType.EQ, ETokenType.LPAREN,
			ETokenType.LSHIFT, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.PLUSEQ, ETokenType.MINUSEQ,
			ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.POWEREQ, ETokenType.XOREQ, ETokenType.ANDEQ,
			ETokenType.OREQ);

	/** Keywords used for jumps */
	private static final EnumSet<ETokenType> JUMP_KEYWORDS = EnumSet.of(ETokenType.BREAK, ETokenType.CONTINUE,
			ETokenType.RETURN);

	/** Additional declaration subtypes not contained in AbapTypeInfoExtractor. */
	private static final Set<String> FILTERED_SUBTYPES = CollectionUtils.asHashSet("else", "try", "finally", "ranges",
			"field-groups", "types", "except", "property");

	/**
	 * Filters the list of shallow entities to extract those that are coverable.
	 */
	public static Collection<ShallowEntity> filterNonCoverableStatements(List<ShallowEntity> statements) {
		return CollectionUtils.filter(statements, (statement) -> !isNonCoverableStatement(statement));
	}

	/**
	 * Returns {@code true} if the given statement is not coverable because it is
	 * a declaration or some other non-executable statement.
	 */
	private static boolean isNonCoverableStatement(ShallowEntity statement) {
		List<IToken> tokens = statement.includedTokens();
		// A statement without tokens is always treated as not coverable.
		if (tokens.isEmpty()) {
			return true;
		}

		// These subtypes are filtered for every language, before the language-specific rules run.
		if (FILTERED_SUBTYPES.contains(statement.getSubtype())) {
			return true;
		}

		// The language of the first token decides which rules apply.
		switch (tokens.get(0).getLanguage()) {
		case ABAP:
			return isNonCoverableAbapStatement(statement);
		case ADA:
			return isWhenWithinCase(statement);
		case PYTHON:
		case GROOVY:
			// For these languages every remaining statement counts as coverable.
			return false;
		default:
			return isNonCoverableDeclaration(statement);
		}
	}

	/** Tries to find out if a statement is not-coverable by C-like language rules */
	private static boolean isNonCoverableDeclaration(ShallowEntity statement) {
		List<IToken> tokens = statement.includedTokens();
		if (tokens.isEmpty()) {
			return true;
		}

		// This has to come before the token-type check, since a plain "return;" or "break;"
		// contains none of the required tokens and would otherwise be dropped.
		if (JUMP_KEYWORDS.contains(tokens.get(0).getType())) {
			// jumps (return, break, continue) are coverable
			return false;
		}

		// The required types include EQ and LPAREN, so assignments and calls count as coverable.
		if (!TokenStreamUtils.containsAny(tokens, COVERAGE_REQUIRED_TOKENTYPES)) {
			// statements without assignment, call or shift are not coverable
			return true;
		}

		ELanguage language = tokens.get(0).getLanguage();
		if (language == ELanguage.CS && TokenStreamUtils.contains(tokens, ETokenType.CONST)) {
			// C# constants are not coverable
			return true;
		}

		if (language == ELanguage.JAVA && isPrimitiveJavaConstant(tokens)) {
			return true;
		}

		return false;
	}

	/** Checks whether this is a primitive constant declaration in Java (static final) */
	private static boolean isPrimitiveJavaConstant(List<IToken> tokens) {
		// The size guard keeps the index arithmetic below from going negative.
		if (tokens.size() < 3 || !TokenStreamUtils.containsAll(tokens, ETokenType.STATIC, ETokenType.FINAL)) {
			return false;
		}
		// Expects "... = VALUE <last>". For "static final int X = 5 ;" the third-last token is "="
		// and the second-last is "5"; the last token is not examined.
		if (tokens.get(tokens.size() - 3).getType() != ETokenType.EQ) {
			return false;
		}
		ETokenType assignedValueType = tokens.get(tokens.size() - 2).getType();
		return assignedValueType.isLiteral() || assignedValueType == ETokenType.IDENTIFIER;
	}

	/** Checks if the given ABAP statement is not coverable. */
	private static boolean isNonCoverableAbapStatement(ShallowEntity statement) {
		String subtype = statement.getSubtype();
		if (AbapTypeInfoExtractor.VARIABLE_DECLARATION_SUBTYPES.contains(subtype)) {
			return true;
		}

		return false;
	}

	/** True for when element within case */
	private static boolean isWhenWithinCase(ShallowEntity element) {
		// Only a "when" directly under a "case" parent counts, compared case-insensitively; a
		// "when" without a parent stays coverable.
		return "when".equalsIgnoreCase(element.getSubtype()) && (element.getParent() != null)
				&& ("case".equalsIgnoreCase(element.getParent().getSubtype()));
	}

}
