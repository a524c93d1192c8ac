/*
 * Reports MISRA 21.4 violations by passing the bare name setjmp.h to DoNotUseIncludeCheckBase,
 * which flags each include directive token whose text contains that name in double quotes or angle
 * brackets.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * 
 * MISRA 21.4: The standard header file <setjmp.h> shall not be used
 *
 */

@ACheck(name = "The standard header file `setjmp.h` shall not be used", description = "The standard header file `setjmp.h` shall not be included because of undefined behaviour.", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, groupName = "Bad practice", parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleset = ERuleset.MISRA, ruleId = "21.4")
public class DoNotIncludeSetJmpCheck extends DoNotUseIncludeCheckBase {
    @Override
    protected String getIllegalHeaderFileName() {
        // Keep the name bare, because the base class adds the delimiters itself: #include
        // <setjmp.h> matches, but #include <csetjmp> does not.
        return "setjmp.h";
    }
}
