package eu.galriro.check.java;

import eu.galriro.check.base.EntityFindingCheckBase;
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

/**
 * Methods with the {@code private} modifier cannot be overridden by subclasses, therefore it is
 * unnecessary to add the {@code final} modifier.
 */
@ACheck(name = "Private methods must not be final", description = "Since private methods cannot be overridden, declaring them as `final` is unnecessary.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.JAVA, ELanguage.XTEND }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class PrivateMethodsMustNotBeFinalCheck extends EntityFindingCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The selection already limits this to private methods, so processEntity only has to find
		// a method-level final.
		return "//METHOD[subtype('method') and modifiers('private')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only the declaration head is scanned. A -1 from either search means the token is absent.
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		int methodStartIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		int finalTokenIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.FINAL);

		// abort if one of the tokens is not found
		if (methodStartIndex == -1 || finalTokenIndex == -1) {
			return;
		}

		// if final is defined within the brackets, it is a final method parameter
		if (finalTokenIndex < methodStartIndex) {
			// A final before the first parenthesis is a modifier. In "private final void f(final
			// int x)" FINAL is at 1 and LPAREN at 4, so there is a finding. In "private void
			// f(final int x)" FINAL comes after LPAREN, so there is none.
			createFinding(getFindingMessage(entity), entity);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "Private method `" + entity.getName() + "` should not be `final`";
	}

}
