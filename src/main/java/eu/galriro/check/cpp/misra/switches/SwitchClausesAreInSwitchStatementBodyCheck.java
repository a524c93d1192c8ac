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
 * Implements MISRA rule 16.2: A switch label shall only be used when the most
 * closely-enclosing compound statement is the body of a switch statement.
 * </p>
 * <pre>Code example:
 * 	{@code
 * 		void foo(int c, int x) {
 * 			switch (c) {
 * 				case 1:
 * 					if (x > 3) {
 * 				case 2:   // Noncompliant, enclosed by if statement
 * 						x = 6;
 * 					}   // only reached for  c == 2, x == 6 possible
 * 				
 * 				break;
 * 		 	}
 * 		}
 *  }</pre>
 */
@ACheck(name = "Switch clauses have to be directly enclosed by a body of switch statement.", description = SwitchClausesAreInSwitchStatementBodyCheck.DESCRIPTION, groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = {
		ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@ACheckRuleset(ruleId = "16.2", ruleset = ERuleset.MISRA)
public class SwitchClausesAreInSwitchStatementBodyCheck extends EntityCheckBase {

	/** The check description. */
	protected static final String DESCRIPTION = "Switch clauses have to be directly enclosed by a body of switch statement.\r\n"
			+ "\r\n" + "Negative Example:\r\n" + "```c\r\n" + "void foo() {\r\n"
			+ "switch(x)\r\n" + "{\r\n" + "\tcase 1:\r\n"
			+ "\t\tif(flag)\r\n" + "\t\t{\r\n"
			+ "\tcase 2: //enclosed by if statement\r\n"
			+ "\t\tx=1;\r\n" + "\t\t}\r\n"
			+ "\t\tbreak;\r\n" + "\tdefault:\r\n" + "\t\tbreak;\r\n"
			+ "}\r\n" + "}\r\n" + "```";

	// Matches case and default labels at any depth, so labels nested inside other blocks of a
	// switch are selected as well.
	static final String CASE_AND_DEFAULT_ENTITY_XPATH = "//META[subtype('case')] | //META[subtype('default')]";

	@Override
	protected String getXPathSelectionString() {
		return CASE_AND_DEFAULT_ENTITY_XPATH;
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only the direct parent is tested. A label inside an if body or an anonymous block within
		// the switch has a non-switch parent and is reported.
		if (!entity.getParent().getSubtype().equals("switch")) {
			String inferredInformation = entity.getSubtype();
			if (inferredInformation.equals("case")) {
				inferredInformation += " " + entity.getName();
			}
			// The message carries the case value where there is one, e.g. "`case 2` is not
			// directly enclosed by `switch`". It is attached to the label's start line only.
			createFinding("`" + inferredInformation + "` is not directly enclosed by `switch`", entity.getStartLine());
		}
	}

}
