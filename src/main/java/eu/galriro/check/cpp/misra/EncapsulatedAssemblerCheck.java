/*
 * Flags inline assembler calls and blocks that have a non-module parent, share that parent with
 * other entities and were not produced by a macro. Assembler at module level, assembler that is
 * its parent's only child, and macro-expanded assembler all pass. Each match is reported over its
 * full line range.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * <ccc>
 * <p>
 * This check verifies that
 * <ul>
 * <li>Assembler should be directly enclosed by a (inline) method or </li> 
 * <li>capsulated as macro or</li>
 * <li>extern assembly function.</li>
 * </ul>
 * 
 * <b> Deviations</b>
 * <ul>
 * <li> -none-</li>
 * </ul>
 * 
 * </ccc>
 */

@ACheck(
		name = "Assembler Encapsulation",
		description = "Isolation and encapsulation of assembly language is expected. Therefore Assembler should be " +
				"directly enclosed by a (inline) method or capsulated as macro or as extern assembly function.",
		groupName = "Bad practice",
		defaultEnablement = EFindingEnablement.RED,
		languages = ELanguage.CPP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "Dir 4.3", ruleset = ERuleset.MISRA)
public class EncapsulatedAssemblerCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// The union matches any entity, whatever its type, whose subtype is either form of inline
		// assembler.
		return "//*[subtype('inline assembler call')|subtype('inline assembler block')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// Any parent other than the module counts, so assembler nested in any non-module entity is
		// treated as enclosed.
		boolean isInMethod = entity.getParent().getType() != EShallowEntityType.MODULE;
		// The count includes the assembler itself, so 1 means no siblings, e.g. a body that is one
		// asm block.
		boolean isAlone = (entity.getParent().getChildren().size() == 1);
		// Only the first own start token's origin is compared against the macro marker.
		boolean hasMacroAsOrigin = entity.ownStartTokens().get(0).getOriginId().equals("##macro##");

		// All three must hold; failing any one of them means no finding.
		if (isInMethod && !isAlone && !hasMacroAsOrigin) {
			createFinding("Isolation and encapsulation of assembly language is expected",
					entity.getStartLine(), entity.getEndLine());
		}
	}

}
