/*
 * Walks the top-level entities of the unfiltered shallow tree in source order and reports each
 * `#include` that appears after any entity not of type META. A single flag, set by the first
 * non-META entity, is the only state carried between iterations.
 */
package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Rules:
 * <ul>
 * <li>20-1 (Required) - #include directives should only be preceded by preprocessor directives or comments.
 * </ul>
 */
@ACheck(name = "Include statements may not be preceeded by code", description = "Code my only be preceeded by preprocessor directives or comments.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "20.1", ruleset = ERuleset.MISRA)
public class IncludeDirectivesShouldNotBePreceededByCodeCheck extends CheckImplementationBase {

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {
        ShallowEntity rootEntity = context.getUnfilteredRootEntity();
        // Once set, the flag never resets, so every later top-level include gets a finding, not
        // only the first one after code.
        boolean hadCode = false;
        
        for (ShallowEntity shallowEntity : rootEntity.getChildren()) {
            // Only direct children of the root are visited, and any child type other than META
            // counts as code.
            if (shallowEntity.getType() != EShallowEntityType.META) {
                hadCode = true;
                continue;
            }
            UnmodifiableList <IToken> includedTokens = shallowEntity.includedTokens();
            // The emptiness test guards the `get(0)` below. A META entity is treated as an include
            // only when its first token has type PREPROCESSOR_INCLUDE.
            if (hadCode && !includedTokens.isEmpty()) {
                if (includedTokens.get(0).getType() == ETokenType.PREPROCESSOR_INCLUDE) {
                    createFinding("Includes shall only be preceded by preprocessor statements or comments", shallowEntity);
                }
            }
        }
    }
}
