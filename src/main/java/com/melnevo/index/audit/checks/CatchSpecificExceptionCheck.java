/*
 * Decides, for a caught exception class, whether to report it: an absent class name never gives a
 * finding, and otherwise a finding is raised only when the language's parser does not classify the
 * class as a generic exception. getFindingMessage builds the message text from the class name.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.clike.CatchExceptionCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Optional;

/** Reveals specific exceptions. */
@ACheck(name = "Catch of specific exception", description = CatchSpecificExceptionCheck.FINDING_DESCRIPTION, groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.JAVA,
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchSpecificExceptionCheck extends CatchExceptionCheckBase {

	/** The description text of this finding. */
	protected static final String FINDING_DESCRIPTION = "Reveals all specific exceptions which are catched for audit"
			+ " purposes. ";

	/** {@inheritDoc} */
	@Override
	protected boolean createFindingForException(Optional<String> className) throws CheckException {
		if (!className.isPresent()) {
			return false;
		}

		// Only Java and C# are handled, matching the languages listed in the check annotation.
		switch (context.getLanguage()) {
		case JAVA:
			return !LanguageFeatureParser.JAVA.isGenericExceptionClass(className.get());
		case CS:
			return !LanguageFeatureParser.CS.isGenericExceptionClass(className.get());
		default:
			// Any other language stops the check with an exception rather than silently returning
			// no finding.
			throw new CheckException("Unsupported Language in CatchHighLevelEXceptionCheck: " + context.getLanguage());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(Optional<String> className) {
		// The Optional is read without a check, so this needs a present class name.
		return "Catch clause catches specific exception `" + className.get() + "`";
	}

}
