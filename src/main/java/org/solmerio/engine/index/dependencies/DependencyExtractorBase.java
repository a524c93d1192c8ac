package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.predicate.PredicateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base for implementations of the {@link IDependencyExtractor}.
 */
public abstract class DependencyExtractorBase implements IDependencyExtractor {

	/** The namespace separator token type. */
	private final ETokenType namespaceSeparator;

	/** Environment that contains all known types. */
	protected ITypeLookupEnvironment typeLookupEnvironment;

	/** List of all identifiers and their locations. */
	protected final PairList<String, TextRegionLocation> identifiers = new PairList<>();
	/** The token type of the previous token. */
	protected ETokenType previousTokenType;
	/** All identifier tokens of the current identifier. */
	protected final List<IToken> currentIdentifierTokens = new ArrayList<>();
	/** Whether the current token stream is part of an identifier. */
	protected boolean inIdentifier;
	/** The uniform path of the currently processed element. */
	protected String uniformPath;
	/** The token element index of the currently processed element. */
	protected TokenElementIndex contentIndex;

	/**
	 * Constructor for sub classes. Sets the namespace separator token type to {@link ETokenType#DOT}.
	 */
	protected DependencyExtractorBase() {
		this(ETokenType.DOT);
	}

	/** Constructor for sub classes. */
	protected DependencyExtractorBase(ETokenType namespaceSeparator) {
		this.namespaceSeparator = namespaceSeparator;
	}

	/**
	 * State is kept in fields for the duration of one call, so one instance must not process two
	 * elements at the same time.
	 */
	@Override
	public final List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			TokenElementIndex contentIndex, ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws SolmeRioException {
		// All per-element state is reset first, so that identifiers and tokens from the previous
		// element do not leak into this one.
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.uniformPath = tokenElementInfo.getUniformPath();
		this.contentIndex = contentIndex;
		this.identifiers.clear();
		this.currentIdentifierTokens.clear();
		this.inIdentifier = false;
		this.previousTokenType = null;
		return extractDependencies(tokenElementInfo, includeThirdPartyDependencies, logger);
	}

	/** Create a {@link TextRegionLocation} from a token list. */
	public TextRegionLocation createLocation(String uniformPath, List<IToken> tokens) {
		return createLocation(uniformPath, tokens, 0);
	}

	/** Create a {@link TextRegionLocation} from a token list. */
	public TextRegionLocation createLocation(String uniformPath, IToken... tokens) {
		return createLocation(uniformPath, Arrays.asList(tokens));
	}

	/** Create a {@link TextRegionLocation} from a token list. */
	public TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex) {
		// Token line numbers are shifted by one, e.g. a token with line number 0 yields raw line
		// 1. The end line always comes from the last token.
		int rawStartLine = 1 + tokens.get(startTokenIndex).getLineNumber();
		int rawEndLine = 1 + CollectionUtils.getLast(tokens).getLineNumber();
		return createLocation(uniformPath, tokens, startTokenIndex, rawStartLine, rawEndLine);
	}

	/** Create a {@link TextRegionLocation} from a token list. */
	public TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex,
			int rawStartLine, int rawEndLine) {

		// The token list must be non-empty and startTokenIndex must be a valid index. The shorter
		// overloads already index into the list before this check runs.
		CCSMAssert.isFalse(tokens.isEmpty(), "Expected non-empty token list");

		// The region runs from the start of the token at startTokenIndex to the end of the last
		// token. Tokens before startTokenIndex do not count.
		int rawStartOffset = tokens.get(startTokenIndex).getOffset();
		int rawEndOffset = CollectionUtils.getLast(tokens).getEndOffset();
		return new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/** Add the current identifier. */
	protected void addCurrentIdentifier(String uniformPath) {
		// The identifier text is built from all collected tokens, separators included, e.g. "a",
		// ".", "b" give "a.b".
		identifiers.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
	}

	/** Remove last part of the current identifier. */
	protected void removeLastPartOfCurrentIdentifier(ETokenType tokenType) {
		// Drops the last token of the given type and everything after it, e.g. "a.b.c" with DOT
		// becomes "a.b". At least one such token must exist.
		int index = TokenStreamUtils.lastTokenOfType(currentIdentifierTokens, tokenType);

		CCSMAssert.isFalse(index == -1, "No token with type " + tokenType + " found");

		// subList is a view of the list being cleared, so it is copied first.
		List<IToken> newIdentifierTokens = new ArrayList<>(currentIdentifierTokens.subList(0, index));
		currentIdentifierTokens.clear();
		currentIdentifierTokens.addAll(newIdentifierTokens);
	}

	/** Returns the current identifier text. */
	protected String getCurrentIdentifierText() {
		return TokenStreamTextUtils.concatTokenTexts(currentIdentifierTokens);
	}

	/** Adds a token with type #namespaceSeparator if inside of an identifier. */
	protected void addNamespaceSeparatorIfInIdentifier(IToken token) {
		// Separators that appear outside an identifier are ignored.
		if (inIdentifier) {
			currentIdentifierTokens.add(token);
		}
	}

	/** Handles all tokens that represent an {@link ETokenType#IDENTIFIER}. */
	protected void handleIdentifier(IToken identifierToken) {
		// Two identifiers in a row with no separator mean the first identifier has ended.
		// previousTokenType is not updated here; subclasses must maintain it.
		if (previousTokenType == ETokenType.IDENTIFIER) {

			// add the current identifier and start a new one
			addCurrentIdentifier(uniformPath);
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);

		} else if (previousTokenType == namespaceSeparator) {

			// add the token to the current identifier
			currentIdentifierTokens.add(identifierToken);

		} else {

			// start a new identifier
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		}

		// Set after every identifier; only subclasses reset it.
		inIdentifier = true;
	}

	/** Filters comments from the token stream. */
	protected static List<IToken> getFilteredTokens(TokenElementInfo tokenElementInfo) {
		// Keeps tokens whose token class is not COMMENT.
		Predicate<? super IToken> isCommentPredicate = token -> token.getType()
				.getTokenClass() != ETokenType.ETokenClass.COMMENT;
		return PredicateUtils.obtainContained(tokenElementInfo.getRawTokens(), isCommentPredicate);
	}

	/** Extract the dependencies from the given {@link TokenElementInfo}. */
	protected abstract List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws SolmeRioException;

	/** Returns the actually imported type or <code>null</code>. */
	protected String resolveImportedType(String importedType, boolean includeThirdPartyDependencies) {

		// An exact match on a known type takes priority over any prefix.
		if (typeLookupEnvironment.isKnownType(importedType)) {
			return importedType;
		}

		String containingModuleOrClass = importedType;
		// Strips trailing dotted parts until a known type is found and returns the longest known
		// prefix, e.g. "a.b.C.d" tries "a.b.C", then "a.b", then "a".
		while (containingModuleOrClass.indexOf('.') != -1) {
			containingModuleOrClass = StringUtils.removeLastPart(containingModuleOrClass, '.');
			if (typeLookupEnvironment.isKnownType(containingModuleOrClass)) {
				return containingModuleOrClass;
			}
		}

		// If no prefix is known, the raw name is returned only when third-party dependencies are
		// included; otherwise null.
		if (includeThirdPartyDependencies) {
			return importedType;
		} else {
			return null;
		}
	}

}
