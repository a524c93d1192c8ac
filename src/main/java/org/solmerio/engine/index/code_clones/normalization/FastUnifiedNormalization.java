package org.solmerio.engine.index.code_clones.normalization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.code_clones.core.TokenUnit;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Splits the tokens of an element into statements and normalizes each to a {@link Unit}, using
 * the language's settings of {@link StatementNormalizationConfiguration}.
 */
public class FastUnifiedNormalization {

	/** Returns the units of the element, in order. */
	public static List<Unit> getNormalizedUnits(TokenElementInfo element) {
		ELanguage language = element.getLanguage();
		List<IToken> tokens = element.getTokens();
		ITokenNormalizer normalizer = StatementNormalizationConfiguration.getTokenNormalization(language);
		Predicate<List<TokenUnit>> included = StatementNormalizationConfiguration.getStatementPredicate(language);

		List<Unit> units = new ArrayList<>();
		List<TokenUnit> statement = new ArrayList<>();
		int start = StatementNormalizationConfiguration.getStartIndexFinder(language).apply(tokens);
		for (int i = start; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			if (!statement.isEmpty() && startsNewStatement(language, statement, token)) {
				addUnit(statement, included, units);
				statement = new ArrayList<>();
			}
			if (!isSeparatorOnly(language, token)) {
				statement.add(new TokenUnit(token, normalizer.normalize(token)));
			}
			if (endsStatement(language, token)) {
				addUnit(statement, included, units);
				statement = new ArrayList<>();
			}
		}
		addUnit(statement, included, units);
		return units;
	}

	/** Adds the unit of a statement (nothing for an empty statement). */
	private static void addUnit(List<TokenUnit> statement, Predicate<List<TokenUnit>> included, List<Unit> units) {
		if (statement.isEmpty()) {
			return;
		}
		String content = statement.stream().map(TokenUnit::getContent).collect(Collectors.joining(" "));
		units.add(new Unit(content, statement.get(0).getToken().getOffset(),
				statement.get(statement.size() - 1).getToken().getEndOffset(), units.size(),
				!included.test(statement)));
	}

	/** Returns whether the token ends a statement. */
	private static boolean endsStatement(ELanguage language, IToken token) {
		if (language == ELanguage.ABAP || language == ELanguage.COBOL) {
			return token.getType() == ETokenType.DOT;
		}
		return token.getType() == ETokenType.SEMICOLON || isSeparatorOnly(language, token);
	}

	/** Returns whether the token only separates statements (braces) and is no part of one. */
	private static boolean isSeparatorOnly(ELanguage language, IToken token) {
		return language.isCLike() && (token.getType() == ETokenType.LBRACE || token.getType() == ETokenType.RBRACE);
	}

	/** Returns whether the token starts a new statement in languages whose statements end at line ends. */
	private static boolean startsNewStatement(ELanguage language, List<TokenUnit> statement, IToken token) {
		if (language.isCLike() || language == ELanguage.ABAP || language == ELanguage.COBOL) {
			return false;
		}
		return token.getLineNumber() != statement.get(statement.size() - 1).getToken().getLineNumber();
	}
}
