/*
 * Reports a switch that has fewer than two clauses, where a clause is a run of consecutive case or
 * default labels among the switch's direct children. Labels stacked on one body, like `case 1:
 * case 2:`, therefore count once.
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
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * <p>
 * Implements MISRA rule 16.6: Every switch statement has to have at least two
 * switch-clauses.
 * </p>
 * <pre>
 * 	Code example:
 * 	{@code 
 * 		switch (x) {
 * 			case 1:
 * 				fun();
 * 				break;
 * 		} 				// Noncompliant
 * 
 * 		switch (x) {
 * 			case 1:
 * 				fun();
 * 				break;
 * 		 	
 * 			default:
 * 				fun();     // ok
 * 		 		
 * 		}  
 * 	}</pre>
 */
@ACheck(name = "Switch statements have to contain at least two switch-clauses", description = "Switch statements should have more than one path.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@ACheckRuleset(ruleId = "16.6", ruleset = ERuleset.MISRA)
public class SwitchClauseNumberCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Matches any entity type whose subtype is switch.
		return "//*[subtype('switch')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		int validCases = 0;
		// Tracks whether the preceding child was a label, so that only the first label of each run
		// is counted.
		boolean previousWasCase = false;

		for (ShallowEntity shallowEntity : entity.getChildren()) {

			boolean isCaseOrDefault = LanguageFeatureParser.CPP.isCaseOrDefault(shallowEntity);

			if (!previousWasCase && isCaseOrDefault) {
				// For `case 1: case 2: f(); break; default: g();` the counter reaches 1 at case 1,
				// stays at 1 for case 2, and reaches 2 at default, so no finding is created.
				validCases++;
			}

			previousWasCase = isCaseOrDefault;

		}

		// A switch with no labels at all gives zero and is reported with the same message.
		if (validCases < 2) {
			createFinding("`switch` has only one switch-clause", entity);
		}

	}

}
