/*
 * Reports goog.bind calls in JavaScript so they can be rewritten as arrow functions. The inherited
 * pattern scan gets IDENTIFIER DOT IDENTIFIER LPAREN, which matches any call qualified by one
 * name. processFoundSequence keeps only the matches whose object is goog and whose method is bind.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Detects calls of {@code goog.bind()} which can be replaced with an arrow function.
 */
@ACheck(name = "Call of goog.bind() can be replaced with arrow function", description = "A `goog.bind()` call is usually easier to "
		+ "read if a ES6 arrow function is used instead, e.g. `result => {this.drawResult(result}`", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVASCRIPT, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ReplaceGoogBindWithArrowFunctionCheck extends TokenPatternJavaScriptCheckBase {

	/** The token pattern of a method call such as {@code goog.bind(} */
	private static final ETokenType[] JS_METHOD_CALL = new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.DOT,
			ETokenType.IDENTIFIER, ETokenType.LPAREN };

	/** {@inheritDoc} */
	@Override
	protected ETokenType[] getTokenPattern() {
		// The pattern matches any such call, for example foo.bar( as well. The narrowing to
		// goog.bind happens in processFoundSequence.
		return JS_METHOD_CALL;
	}

	/** {@inheritDoc} */
	@Override
	protected void processFoundSequence(UnmodifiableList<IToken> tokens, int indexOfFindingSequence)
			throws CheckException {
		IToken firstToken = tokens.get(indexOfFindingSequence);

		// Offset 0 is the object identifier and offset 2 the method name. For goog.bind(fn, this)
		// both match. For goog.array.map( the only match starts at array, so it is not reported.
		if (firstToken.getText().equals("goog")
				&& tokens.get(indexOfFindingSequence + 2).getText().equals("bind")) {

			// The finding is anchored on the goog token at the start of the matched sequence.
			createFinding("Replace `goog.bind()` call with arrow function", firstToken);
		}
	}

}
