/*
 * Enforces MISRA 21.10 by giving UnwantedStatementsCheckBase, through getUnwantedMethods, the ten
 * time.h function names, from time and clock through strftime and its wide-character form
 * wcsftime. The inherited check applies them.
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
 * MISRA 21.10: The time handling functions of library <time.h> shall not be
 * used
 * 
 *
 */

@ACheck(name = "Forbidden time and date functions", description = "Any functions defined in `<time.h>` shall not be used.", groupName = "Embedded Software", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleset = ERuleset.MISRA, ruleId = "21.10")
public class ForbiddenTimeDateFunctionsCheck
        extends UnwantedStatementsCheckBase {

    /** Forbidden method names for MISRA rule 21.10. */
    public static final Set<String> FORBIDDEN_METHODS = CollectionUtils
            .asHashSet("difftime", "time", "clock", "asctime", "ctime",
                    "strftime", "wcsftime", "gmtime", "localtime", "mktime");

    @Override
    protected Set<String> getUnwantedMethods() {
        // Returns the one static set instance, so changes to the forbidden list belong in
        // FORBIDDEN_METHODS, not here. No name is repeated, so the set keeps all ten entries.
        return FORBIDDEN_METHODS;
    }
}
