/*
 * Reports type definitions whose declared base type looks like an exception, for audit purposes.
 * The check selects TYPE nodes, and processTokens scans a token list for an identifier, then an
 * inheritance marker, then a possibly dotted name. The last token of the matched group is taken as
 * the base type's simple name. A finding is raised only if that name ends in Exception or Error,
 * or is exactly Throwable.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Disabled by default and limited to Visual Basic, C# and Java, which is why the pattern accepts
 * extends, a colon or Inherits.
 */
@ACheck(name = "Custom Exception Definition.", description = CustomExceptionDefinitionCheck.DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.VB, ELanguage.CS,
		ELanguage.JAVA }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CustomExceptionDefinitionCheck extends EntityTokenPatternCheckBase {

	/** {@link ACheck#description()} */
	protected static final String DESCRIPTION = "Reveals a custom exception definition for audit purposes.";

	/** Token pattern group for the base class name in {@link #EXTENDS_PATTERN}. */
	private static final int GROUP_NAME = 0;

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Restricts the check to TYPE nodes of the syntax tree.
		return "//TYPE";
	}

	/** Token pattern for a custom exception base class definition. */
	private static final TokenPattern EXTENDS_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER)
			.alternative(ETokenType.EXTENDS, ETokenType.COLON, ETokenType.INHERITS)
			.sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
			.group(GROUP_NAME);

	/** {@inheritDoc} */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			List<IToken> matchedTokens = match.groupTokens(GROUP_NAME);
			// For a qualified base such as java.lang.RuntimeException, the last token is
			// RuntimeException, so only the simple name is tested.
			IToken baseClassToken = CollectionUtils.getLast(matchedTokens);

			if (isExceptionClassName(baseClassToken)) {
				// The finding message names only the base type and is placed on that token.
				createFinding(getFindingMessage(Arrays.asList(baseClassToken)), baseClassToken);
			}
		}
	}

	// The comparisons are case-sensitive suffix tests. "MyError" and "Exception" itself match,
	// "myexception" does not, and Throwable only matches exactly.
	private static boolean isExceptionClassName(IToken token) {
		return token.getText().endsWith("Exception") || token.getText().endsWith("Error") || token.getText()
				.equals("Throwable");
	}

	/** {@inheritDoc} */
	@Override
	protected TokenPattern getFindingPattern() {
		return EXTENDS_PATTERN;
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// Lists the texts of all given tokens separated by ", ".
		return "Custom Exception Definition which inherits from: " + tokens.stream().map(IToken::getText).collect(
				Collectors.joining(", "));
	}

}
