/*
 * Flags thrown generic exception classes in VB code, as an AST-based check enabled as red by
 * default. It overrides hooks of ThrowExceptionCheckBase to decide which thrown class names yield
 * a finding, what text a finding carries and whether a method is skipped.
 */
package eu.galriro.check.vb;

import eu.galriro.check.base.ThrowExceptionCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Generic exceptions should not be thrown by methods. Appropriate subclasses should be used instead.
In VB, Exception, ApplicationException, or SystemException count as such.
 */
@ACheck(name = "Throw of generic exception in VB", description = ThrowHighlevelVBExceptionsCheck.DESCRIPTION,
		groupName = "Exception Handling", defaultEnablement = EFindingEnablement.RED, languages = {ELanguage.VB},
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})

public class ThrowHighlevelVBExceptionsCheck extends ThrowExceptionCheckBase {

	protected static final String DESCRIPTION = "Generic exceptions should not be thrown " +
			"by methods. Appropriate subclasses should be used instead.In VB, `Exception`, " +
			"`ApplicationException`, or `SystemException count as such.";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The message is fixed, so the given tokens are not used and every finding reads the same.
		return "Throw of generic exception ";
	}

	/** {@inheritDoc} */
	@Override
	public boolean createFindingForException(String className) {
		// The decision rests entirely on the CS instance's generic-exception test for the class
		// name.
		return LanguageFeatureParser.CS.isGenericExceptionClass(className);
	}

	@Override
	public boolean skipMethod(ShallowEntity entity) {
		// Returning false means that no method is exempt from this check.
		return false;
	}
}
