package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.code_clones.core.TokenUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Utility class to provide language specific configurations for clone detection
 * preprocessing steps.
 */
public class StatementNormalizationConfiguration {

	/** JavaScript keywords that introduce a variable declaration. */
	private static final Set<ETokenType> JAVASCRIPT_VARIABLE = EnumSet.of(ETokenType.VAR, ETokenType.LET,
			ETokenType.CONST);

	/**
	 * A map from languages to predicates for statement matching. For some
	 * languages, certain statements should be ignored (e.g. the 'using'
	 * statements in C#).
	 */
	private static final Map<ELanguage, Predicate<List<TokenUnit>>> STATEMENT_PREDICATES = createStatementPredicatesMap();

	/** Map from languages to special token normalizers. */
	private static final Map<ELanguage, ITokenNormalizer> TOKEN_NORMALIZERS = CollectionUtils
			.asMap(new EnumMap<>(ELanguage.class), Pair.createPair(ELanguage.ABAP, new AbapNormalizer()));

	/**
	 * Map from languages to special start index finders
	 */
	private static final Map<ELanguage, Function<List<IToken>, Integer>> START_INDEX_FINDERS = CollectionUtils
			.asMap(new EnumMap<>(ELanguage.class), Pair.createPair(ELanguage.COBOL, (Function<List<IToken>, Integer>) StatementNormalizationConfiguration::findCobolStartIndex));

	/**
	 * The default predicate which always includes all statements.
	 */
	private static final Predicate<List<TokenUnit>> DEFAULT_STATEMENT_PREDICATE = x -> true;

	/**
	 * The default normalizer.
	 */
	private static final ITokenNormalizer DEFAULT_NORMALIZER = new GenericNormalizer();

	/** Normalizer for C-like languages. */
	private static final ITokenNormalizer DEFAULT_CLIKE_NORMALIZER = new CLikeNormalizer();

	/**
	 * The default start index finder which leads to starting the analysis at the
	 * first token.
	 */
	private static final Function<List<IToken>, Integer> DEFAULT_START_INDEX_FINDER = x -> 0;

	/**
	 * Creates the map of statement predicates per language, configuring which
	 * token units should be ignored.
	 *
	 * @see #STATEMENT_PREDICATES
	 */
	private static UnmodifiableMap<ELanguage, Predicate<List<TokenUnit>>> createStatementPredicatesMap() {
		Map<ELanguage, Predicate<List<TokenUnit>>> map = new EnumMap<>(ELanguage.class);
		// Ada: ignore 'with', 'use' and 'end' statements
		map.put(ELanguage.ADA, skipByFirstTokenType(ETokenType.WITH, ETokenType.USE, ETokenType.END));
		// this lambda is the special handler for C-Sharp for which 'using'
		// clauses are ignored but 'using' statements or variable
		// declarations are not
		map.put(ELanguage.CS, (Predicate<List<TokenUnit>>) StatementNormalizationConfiguration::isCsStatementIncluded);

		// C/C++/Open-CL: ignore include statements
		Predicate<List<TokenUnit>> cppPredicate = skipByFirstTokenType(ETokenType.PREPROCESSOR_INCLUDE);
		// One predicate instance serves C++ and OpenCL alike.
		map.put(ELanguage.CPP, cppPredicate);
		map.put(ELanguage.OPEN_CL, cppPredicate);

		// Java: ignore 'import' and 'package' statements
		Predicate<List<TokenUnit>> javaPredicate = skipByFirstTokenType(ETokenType.IMPORT, ETokenType.PACKAGE);
		map.put(ELanguage.JAVA, javaPredicate);
		// XTend and Groovy share the Java predicate
		map.put(ELanguage.XTEND, javaPredicate);
		map.put(ELanguage.GROOVY, javaPredicate);

		// ignore statements containing goog.require and variable declarations
		// that require modules
		map.put(ELanguage.JAVASCRIPT, (Predicate<List<TokenUnit>>) StatementNormalizationConfiguration::isJavaScriptStatementIncluded);

		// Magik: ignore 'package' statements and statements consisting of a
		// single 'TERMINATE' token
		map.put(ELanguage.MAGIK, skipByFirstTokenType(ETokenType.PACKAGE)
				.and(tokens -> tokens.size() != 1 || tokens.get(0).getType() != ETokenType.TERMINATE));

		// VisualBasic.NET: ignore 'imports' statements
		map.put(ELanguage.VB, skipByFirstTokenType(ETokenType.IMPORTS));

		// Python: ignore 'import' and 'from' import statements
		map.put(ELanguage.PYTHON, (Predicate<List<TokenUnit>>) StatementNormalizationConfiguration::isPythonStatementIncluded);

		// ensure the map cannot be modified afterwards
		return CollectionUtils.asUnmodifiable(map);
	}

	/** Create a predicate that skips statements starting with one of the given types. */
	private static Predicate<List<TokenUnit>> skipByFirstTokenType(ETokenType... skippedStartTypes) {
		// With no arguments the set stays empty and every statement is kept.
		EnumSet<ETokenType> skipped = EnumSet.noneOf(ETokenType.class);
		for (ETokenType skippedStartType : skippedStartTypes) {
			skipped.add(skippedStartType);
		}
		// Callers must pass a non-empty statement, since get(0) throws on an empty list; the C#,
		// JavaScript and Python handlers guard against that case themselves.
		return tokens -> !skipped.contains(tokens.get(0).getType());
	}

	/** Determines whether the given statement should be included in clone detection */
	private static boolean isJavaScriptStatementIncluded(List<TokenUnit> units) {
		// unitCheck bounds-checks each index, so statements shorter than three units fail the
		// match instead of throwing.
		if (unitCheck(units, 0, ETokenType.IDENTIFIER, "goog")
				&& unitCheck(units, 1, ETokenType.DOT, ".")
				&& unitCheck(units, 2, ETokenType.IDENTIFIER, "require")) {
			return false;
		}

		// Any var/let/const statement that mentions the identifier 'require' anywhere is dropped,
		// for example 'const fs = require("fs");'. This applies even when require is not the
		// initializer.
		if (!units.isEmpty() && JAVASCRIPT_VARIABLE.contains(units.get(0).getType())
				&& CollectionUtils.anyMatch(units, unit -> unit.getType() == ETokenType.IDENTIFIER
						&& unit.getUnnormalizedContent().equals("require"))) {
			return false;
		}

		return true;
	}

	/** Determines whether the given statement should be included in clone detection */
	private static boolean isCsStatementIncluded(List<TokenUnit> units) {
		// Empty statements are kept. A statement starting with 'using' is dropped unless it
		// contains 'new' anywhere, so 'using System;' is skipped while 'using (var s = new Foo())'
		// is kept.
		return units.size() < 1 || units.get(0).getType() != ETokenType.USING
				|| units.stream().anyMatch(unit -> unit.getType() == ETokenType.NEW);
	}

	/** Determines whether the given statement should be included in clone detection */
	private static boolean isPythonStatementIncluded(List<TokenUnit> units) {
		// Synthetic tokens are skipped, and the first real token alone decides. Both 'import x'
		// and 'from x import y' are dropped.
		for (TokenUnit unit : units) {
			ETokenType type = unit.getType();
			if (type.getTokenClass() != ETokenType.ETokenClass.SYNTHETIC) {
				return type != ETokenType.IMPORT && type != ETokenType.FROM;
			}
		}
		// A statement that is empty or made only of synthetic tokens is excluded.
		return false;
	}

	/** Helper method to check that a list of {@link TokenUnit}s has a given type and content at a specific index. */
	private static boolean unitCheck(List<TokenUnit> units, int index, ETokenType type, String text) {
		return index < units.size()
				&& units.get(index).getType() == type
					&& units.get(index).getUnnormalizedContent().equals(text);
	}

	/**
	 * Search for the end of the procedure division statement
	 * @return the index of the token after the procedure division statement, or
	 *         the number of tokens if no such statement is found
	 */
	private static int findCobolStartIndex(List<IToken> tokens) {
		int procedureDivisionStatementStart = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0,
				new ETokenType[] { ETokenType.PROCEDURE, ETokenType.DIVISION });
		// Without a PROCEDURE DIVISION header, the start index equals the token count, so no token
		// is analysed.
		if (procedureDivisionStatementStart == -1) {
			return tokens.size();
		}
		// The DOT search starts at PROCEDURE itself, so the first period after the header ends the
		// statement.
		int procedureDivisionStatementEnd = TokenStreamUtils.firstTokenOfType(tokens, procedureDivisionStatementStart,
				new ETokenType[] { ETokenType.DOT });
		if (procedureDivisionStatementEnd == -1) {
			return tokens.size();
		}
		// For example, PROCEDURE at 10, DIVISION at 11 and DOT at 12 give start index 13.
		return procedureDivisionStatementEnd + 1;
	}

	/** Returns the token normalizer for the given language. */
	public static ITokenNormalizer getTokenNormalization(ELanguage language) {
		// A language-specific entry such as ABAP wins over the C-like check. Registering a C-like
		// language here therefore bypasses CLikeNormalizer.
		ITokenNormalizer normalizer = TOKEN_NORMALIZERS.get(language);
		if (normalizer != null) {
			return normalizer;
		}
		if (language.isCLike()) {
			return DEFAULT_CLIKE_NORMALIZER;
		}
		return DEFAULT_NORMALIZER;
	}

	/** Returns the statement predicate for the given language. */
	public static Predicate<List<TokenUnit>> getStatementPredicate(ELanguage language) {
		// Languages without an entry keep every statement.
		return STATEMENT_PREDICATES.getOrDefault(language, DEFAULT_STATEMENT_PREDICATE);
	}

	/** Returns the special start index finder for the given language. */
	public static Function<List<IToken>, Integer> getStartIndexFinder(ELanguage language) {
		// Languages without an entry start at the first token.
		return START_INDEX_FINDERS.getOrDefault(language, DEFAULT_START_INDEX_FINDER);
	}
}
