package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utility function for non-coverable statements. */
public class CoverableStatementUtils {

	/**
	 * These are the TokenTypes, which are required for a statement to be
	 * coverable.
	 */
	private static final EnumSet<ETokenType> COVERAGE_REQUIRED_TOKENTYPES = EnumSet
			.of(ETokenType.EQ, ETokenType.LPAREN, ETokenType.LSHIFT,
					ETokenType.PLUSPLUS, ETokenType.MINUSMINUS,
					ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ,
					ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.POWEREQ,
					ETokenType.XOREQ, ETokenType.ANDEQ, ETokenType.OREQ);

	/** These are keywords that are coverable, but do not use above tokens */
	private static final EnumSet<ETokenType> JUMP_KEYWORDS = EnumSet
			.of(ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.RETURN);

	/**
	 * These are subtypes of statements which are apparently not coverable stmts
	 * however they don't match our declaration filter.
	 */
	private static final Set<String> FILTERED_SUBTYPES = CollectionUtils
			.asHashSet("else", "try", "finally", "ranges", "field-groups",
					"types", "except", "property");

	/**
	 * Filters non-coverable statements based on their tokens.
	 */
	public static Collection<ShallowEntity> filterNonCoverableStatements(
			List<ShallowEntity> statements) {
		// Keeps only the statements that isNonCoverableStatement rejects, so the result holds the
		// coverable ones.
		return CollectionUtils
				.filter(statements, statement -> !isNonCoverableStatement(statement));
	}

	/**
	 * Checks if tokens of a statement define it being not coverable.
	 */
	private static boolean isNonCoverableStatement(ShallowEntity statement) {

		List<IToken> tokens = statement.includedTokens();

		// The empty check must come first, because the switch below reads the language from the
		// first token. Listed subtypes are dropped for every language.
		if (tokens.isEmpty() || FILTERED_SUBTYPES.contains(statement.getSubtype())) {
			return true;
		}

		switch (tokens.get(0).getLanguage()) {
		case ABAP:
			return isNonCoverableAbapStatement(statement);
		case ADA:
			return isWhenWithinCase(statement);
		// For these languages, every non-empty statement whose subtype is not filtered counts as
		// coverable.
		case GROOVY:
		case PYTHON:
			return false;
		case IEC61131:
			// only statements are considered coverable
			return statement.getType() != EShallowEntityType.STATEMENT;
		default:
			// Any other language uses the token-based declaration rules.
			return isNonCoverableDeclaration(statement);
		}
	}

	/** Checks if tokens of a fields declaration define it being not coverable. */
	private static boolean isNonCoverableDeclaration(ShallowEntity statement) {
		List<IToken> tokens = statement.includedTokens();
		if (tokens.isEmpty()) {
			// Exclude empty fields
			return true;
		}

		// Jump statements often have none of the required tokens, so they are accepted before the
		// next check. Otherwise a bare "break;" or "return;" would be excluded.
		if (JUMP_KEYWORDS.contains(tokens.get(0).getType())) {
			return false;
		}

		// For example, "int x;" has no required token and is excluded, while "int x = 1;" is kept.
		if (!TokenStreamUtils.containsAny(tokens, COVERAGE_REQUIRED_TOKENTYPES)) {
			return true;
		}

		ELanguage language = tokens.get(0).getLanguage();
		if (language == ELanguage.CS) {
			// Exclude C# declarations with CONST modifier
			if (TokenStreamUtils.contains(tokens, ETokenType.CONST)) {
				return true;
			}
		} else if (language == ELanguage.JAVA) {
			// Exclude Java declarations with "static final" modifiers and
			// primitive values
			if (isPrimitiveJavaConstant(tokens)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true, if the statement is of the form
	 * {@code static final <type> a = <primitive_value>}
	 */
	private static boolean isPrimitiveJavaConstant(List<IToken> tokens) {
		// The size of at least 3 guards the index size - 3 below.
		if (tokens.size() >= 3 && TokenStreamUtils.containsAll(tokens,
				ETokenType.STATIC, ETokenType.FINAL)) {
			// Assumes the last token is the terminator. In "static final int A = 5;", size - 3 is
			// "=" and size - 2 is the literal 5.
			if (tokens.get(tokens.size() - 3).getType() != ETokenType.EQ) {
				return false;
			}
			ETokenType assignedValueType = tokens.get(tokens.size() - 2).getType();
			// An identifier value, as in "= OTHER;", also counts as a constant.
			return assignedValueType.isLiteral()
					|| assignedValueType == ETokenType.IDENTIFIER;
		}
		return false;
	}

	/**
	 * Checks if the ABAP statement is a variable declaration.
	 */
	private static boolean isNonCoverableAbapStatement(ShallowEntity statement) {
		String subtype = statement.getSubtype();
		if (AbapTypeInfoExtractor.VARIABLE_DECLARATION_SUBTYPES.contains(subtype)) {
			return true;
		}

		return false;
	}

	/**
	 * Checks if element is a "When" statement and parent is a "Case" statement.
	 */
	private static boolean isWhenWithinCase(ShallowEntity element) {
		// The parent null check must precede reading the parent's subtype. Both subtype
		// comparisons ignore case.
		return "when".equalsIgnoreCase(element.getSubtype())
				&& element.getParent() != null && "case"
						.equalsIgnoreCase(element.getParent().getSubtype());
	}

}
