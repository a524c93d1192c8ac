/*
 * Reports JavaScript field accesses written as a quoted string in brackets, such as obj['name'],
 * when the string could be written with dot notation. The inherited token-pattern scan gets
 * IDENTIFIER LBRACK STRING_LITERAL RBRACK as the pattern and simple statements as the selection.
 * processFoundSequence then inspects the string literal of each match and raises a finding
 * anchored on the identifier before the bracket.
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
 * If {@code objA['fieldName'] } can be replaced with {@code objA.fieldName}, we'd rather use the
 * latter.
 */
@ACheck(name = "Bracket notation should be replaced by dot notation", description = "Even if there is full type information about a JavaScript class, the Closure compiler cannot infer the return type if a field is accessed with bracket notation (the compiler does not evaluate the string value within the brackets) \n\nExample: \n``` js \n// The compiler will not resolve this (stringified) access of 'name' \n// -> myName is of type \"unknown\"\r\nlet myName = this.view['name'] \n\n// Working: Access via dot notation \n// -> myRealName will have the correct type (here: probably a string) \nlet myRealName = this.view.name \n```", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.JAVASCRIPT, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotUseBracketNotationCheck extends TokenPatternJavaScriptCheckBase {

	/** Description for the check documentation. */
	protected static final String DESCRIPTION = "Even if there is full type information about a JavaScript class, the Closure "
			+ "compiler cannot infer the return type if a field is accessed with bracket notation "
			+ "(the compiler does not evaluate the string value within the brackets) \n\n"
			+ "Example: \n``` js \n" + "// The compiler will not resolve this (stringified) access of 'name' \n"
			+ "// -> myName is of type \"unknown\"\r\n" + "let myName = this.view['name'] \n\n"
			+ "// Working: Access via dot notation \n"
			+ "// -> myRealName will have the correct type (here: probably a string) \n"
			+ "let myRealName = this.view.name \n```";

	/**
	 * The token pattern which constitutes a finding: {@code objectA['fieldName']}
	 */
	private static final ETokenType[] BRACKET_NOTATION_PATTERN = new ETokenType[] { ETokenType.IDENTIFIER,
			ETokenType.LBRACK, ETokenType.STRING_LITERAL, ETokenType.RBRACK };

	/** {@inheritDoc} */
	@Override
	protected ETokenType[] getTokenPattern() {
		// Exactly one string literal must sit between the brackets. So obj[key], obj[0] and
		// obj['a' + b] never reach processFoundSequence.
		return BRACKET_NOTATION_PATTERN;
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Only simple statements are searched for the pattern.
		return "//STATEMENT[subtype('simple statement')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processFoundSequence(UnmodifiableList<IToken> tokens, int indexOfFindingSequence)
			throws CheckException {
		// Offset 2 from the match start is the STRING_LITERAL token, still including its quotes.
		// The literal is reported only if it has no space and, with all quotes removed, matches
		// [A-Za-z_$][A-Za-z0-9_$]*. So 'my-name' and '1st' are left alone, while 'name' and '_id$'
		// pass.
		String accessedFieldName = tokens.get(indexOfFindingSequence + 2).getText();

		// strings like objectA['this could be a string'] should be omitted
		if (!accessedFieldName.contains(" ")
				&& accessedFieldName.replaceAll("['\"]", "").matches("[A-Za-z_$][A-Za-z0-9_$]*")) {

			// Remove quotes
			String simpleName = accessedFieldName.replaceAll("'", "");

			// Only single quotes are removed for the message. For view['name'] the literal 'name'
			// gives name, and the message reads Field access ['name'] should be replaced with
			// .name. The finding is placed on the token view at offset 0.
			createFinding(
					"Field access `['" + simpleName + "']` " + "should be replaced with `." + simpleName + "`",
					tokens.get(indexOfFindingSequence));

		}
	}

}
