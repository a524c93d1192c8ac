/*
 * Enforces MISRA 21.8 by giving UnwantedStatementsCheckBase the four stdlib.h function names
 * abort, exit, getenv and system through getUnwantedMethods. This class only defines that name
 * set, and the scan itself is inherited from the base.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * MISRA 21.8: The library functions abort, exit, getenv and system from
 * <stdlib.h> shall not be used.
 * 
 *
 */
@ACheck(name = "Forbidded system calls", description = "The functions `abort`, `exit`, `getenv` and `system` should not be used because of undefined or implementation-specific behaviour.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleset = ERuleset.MISRA, ruleId = "21.8")
public class ForbiddenProgramSupportUtilitiesCheck
        extends UnwantedStatementsCheckBase {

    /** Forbidden method names for MISRA rule 21.8. */
    public static final Set<String> FORBIDDEN_METHODS = CollectionUtils
            .asHashSet("abort", "exit", "getenv", "system");

    @Override
    protected Set<String> getUnwantedMethods() {
        // Returns the shared static set instead of building a new one, so every call gives the
        // base the same instance with the same four names.
        return FORBIDDEN_METHODS;
    }
}
