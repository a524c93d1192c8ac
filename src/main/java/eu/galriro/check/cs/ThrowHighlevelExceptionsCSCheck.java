/*
 * Binds the generic-exception throw check to C#. The message is fixed. No method is exempt.
 * Whether a thrown class name is reported is left wholly to the C# feature parser.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.ThrowExceptionCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/** Implementation of {@link ThrowExceptionCheckBase} for C#. */
@ACheck(name = "Throw of generic exception in CS.", description = ThrowHighlevelExceptionsCSCheck.DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.RED, languages = {
		ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ThrowHighlevelExceptionsCSCheck extends ThrowExceptionCheckBase {

	// The two halves join without a space after "instead.", and the final backtick group is
	// unclosed; the text is shown as is.
	protected static final String DESCRIPTION = "Generic exceptions should not be thrown by methods. "
			+ "Appropriate subclasses should be used instead."
			+ "In CS, `Exception`, `ApplicationException`, or `SystemException count as generic exceptions.";

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The tokens are ignored, so every finding from this check carries the same text, with a
		// trailing space.
		return "Throw of generic exception ";
	}

	/** Not exempt any method. */
	@Override
	public boolean skipMethod(ShallowEntity entity) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean createFindingForException(String className) {
		// The list of generic exception names in DESCRIPTION is not consulted here. Changing which
		// classes are reported means changing `isGenericExceptionClass`, not this method.
		return LanguageFeatureParser.CS.isGenericExceptionClass(className);

	}

}
