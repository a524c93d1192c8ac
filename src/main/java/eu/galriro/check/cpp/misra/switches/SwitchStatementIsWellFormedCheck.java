/*
 * Reports switch statements that fail the well-formedness state machine of WellFormedCheckVisitor.
 * Each selected switch gets a fresh visitor, because the visitor keeps its state across one
 * traversal. After the traversal, any final state other than the valid end produces a finding that
 * carries the visitor's message at the last entity it processed.
 */
package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * <p>
 * Implements MISRA rule 16.1: A {@code switch}-statement has to be well formed.
 * </p>
 * <pre>
 * Code example:
 * {@code
 * 	
 * 		switch (x) {              // Noncompliant
 * 			case 1:
 * 				x = 3;
 * 				break;         // ok
 * 		}
 * 		
 * }</pre>
 */
@ACheck(name = "Switch statements have to be well formed.", description = "Switch statements have to be well formed", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@ACheckRuleset(ruleId = "16.1", ruleset = ERuleset.MISRA)
public class SwitchStatementIsWellFormedCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//*[subtype('switch')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		WellFormedCheckVisitor visitor = new WellFormedCheckVisitor();
		entity.traverse(visitor);
		if (!visitor.isValid()) {
			// Without an explicit error the message is the visitor's default one about an
			// incomplete switch, e.g. a switch lacking a trailing default clause that ends with an
			// exit.
			createFinding(visitor.getErrorMessage(), visitor.getCurrentEntity());
		}
	}
}
