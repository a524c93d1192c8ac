/*
 * Finds `static readonly` fields whose initializer is a single non-interpolated literal, such as
 * `static readonly int X = 5;`. It suggests declaring them `const`. Candidates come from the
 * XPath, and `processEntity` then inspects the field's own start tokens around the first `=`.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

@ACheck(name = "Use literals where appropriate", description = "A field is declared `static` and `readonly` and is initialized with a value that is computable at compile time. "
		+ "Change the declaration to a `const` field so that the value is computed at compile time instead of at runtime. ", groupName = "Performance", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class UseLiteralsWhereAppropriate extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Requires both `static` and `readonly`, so a field with only one of them is never
		// examined.
		return "//ATTRIBUTE[subtype('attribute') and modifiers('static', 'readonly')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		int eqIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		// No `=` means the field has no initializer, so there is nothing to make constant.
		if (eqIndex == -1) {
			return;
		}
		// Both the literal at eqIndex + 1 and the token at eqIndex + 2 must exist. With tokens `X
		// = 5 ;` the `=` is at 1 and the size is 4, so 3 < 4 passes.
		if ((eqIndex + 2) >= tokens.size()) {
			return;
		}
		IToken nextToken = tokens.get(eqIndex + 1);
		ETokenType nextTokenType = nextToken.getType();
		// Initializers such as `new Foo()` or `Other.Value` start with a non-literal token and are
		// skipped.
		if (nextTokenType.getTokenClass() != ETokenType.ETokenClass.LITERAL) {
			return;
		}
		// Avoid interpolated strings, as they are not const-compatible
		if (nextToken.getText().charAt(0) == '$') {
			return;
		}
		IToken nextNextToken = tokens.get(eqIndex + 2);
		// Only a literal followed directly by `;` is flagged. In `= 1 + 2;` the token after the
		// literal is `+`, and in `= 5, Y = 6;` it is `,`, so neither is reported.
		if (nextNextToken.getType() == ETokenType.SEMICOLON) {
			// The finding is anchored to the first line of the field entity and names the field in
			// the message.
			createFindingOnFirstLine("Field `" + entity.getName() + "` can be constant", entity);
		}
	}
}
