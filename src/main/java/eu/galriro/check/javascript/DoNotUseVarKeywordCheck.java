/*
 * Marks the VAR token type as unaccepted for the inherited token scan. It also supplies the
 * message used for findings on those tokens.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;

/**
 * Detect {@code var} declarations.
 */
@ACheck(name = "Use ES6 keywords for variable declarations (not 'var')", description = "The `var` keyword in JavaScript should be replaced with `const` (for immutable variables) or `let` (mutable)", groupName = "Javascript (built-in)", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVASCRIPT, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotUseVarKeywordCheck extends UnacceptedTokensCheckBase {

	/** Description for the check documentation. */
	protected static final String FINDING_DESCRIPTION = "The `var` keyword in JavaScript should be replaced with `const` (for immutable variables) or `let` (mutable)";

	/**{@inheritDoc} */
	@Override
	protected EnumSet<ETokenType> getUnacceptedTokens() {
		// The set holds VAR only, so declarations using let or const are never matched.
		return EnumSet.of(ETokenType.VAR);
	}

	/**{@inheritDoc} */
	@Override
	protected String getFindingMessage(IToken findingToken) {
		// The found token is not used, so every finding carries the same text.
		return "`var` keyword should be `let` or `const` instead";
	}

}
