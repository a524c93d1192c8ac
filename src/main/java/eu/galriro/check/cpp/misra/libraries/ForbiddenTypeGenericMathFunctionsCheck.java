/*
 * Enforces MISRA 21.11 by listing the type-generic macro names that tgmath.h provides and
 * returning them to UnwantedStatementsCheckBase through getUnwantedMethods. The list covers
 * real-valued names such as sqrt and pow and complex-only names such as carg, creal and cproj. The
 * class holds only data, and the inherited check applies it.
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
 * MISRA 21.11: The standard header file <tgmath.h> shall not be used.
 * 
 *
 */

@ACheck(name = "Forbidden type-generic math functions", description = "Any type-generic macros defined in `<tgmath.h>` shall not be used, because undefined behaviour could occur", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleset = ERuleset.MISRA, ruleId = "21.11")
public class ForbiddenTypeGenericMathFunctionsCheck
        extends UnwantedStatementsCheckBase {

    /** Forbidden method names of standard header file <tgmath.h>. */
    public static final Set<String> FORBIDDEN_METHODS = CollectionUtils
            .asHashSet("fabs", "exp", "log", "pow", "sqrt", "sin", "cos", "tan",
                    "asin", "acos", "atan", "sinh", "cosh", "tanh", "asinh",
                    "acosh", "atanh", "atan2", "cbrt", "ceil", "copysign",
                    "erf", "erfc", "exp2", "expm1", "fdim", "floor", "fma",
                    "fmax", "fmin", "fmod", "frexp", "hypot", "ilogb", "ldexp",
                    "lgamma", "llrint", "llround", "log10", "log1p", "log2",
                    "logb", "lrint", "lround", "nearbyint", "nextafter",
                    "nexttoward", "remainder", "remquo", "rint", "round",
                    "scalbln", "scalbn", "tgamma", "trunc", "carg", "conj",
                    "creal", "cimag", "cproj");

    /**
     * Overrides the abstract hook of the base class. This check names functions rather than the
     * header file, unlike the DoNotUseIncludeCheckBase subclasses in the same package, which match
     * on the include line.
     */
    @Override
    protected Set<String> getUnwantedMethods() {
        // Hands back the static set itself, so every call returns the same instance.
        return FORBIDDEN_METHODS;
    }
}
