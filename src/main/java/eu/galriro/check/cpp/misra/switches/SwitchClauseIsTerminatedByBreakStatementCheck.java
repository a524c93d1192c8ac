/*
 * Reports each switch clause whose final statement does not leave the clause unconditionally.
 * processEntity first pairs every case or default label with the last non-label child that follows
 * it among the switch's direct children. It then tests only that final entity. A recognized exit
 * statement, a fallthrough attribute annotation, or an anonymous block whose last child is an exit
 * statement all pass, and anything else yields a finding on the label's first line.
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
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.IdentityHashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * <p>
 * Implements MISRA rule 16.3: All {@code switch}-clauses have to be
 * unconditionally terminated by a {@code break}-statement.
 * </p>
 * 
 * <pre>
 * 	Code example:
 * 	{@code 
 * 		switch (x) {
 * 			case 1:
 * 				x = 3;
 * 				break;    // ok
 * 			case 2:
 * 				x = 2;    // Noncompliant
 * 				printf("Code");
 * 			default:
 * 		}
 * 	}
 * </pre>
 */
@ACheck(name = "Non-empty switch clauses have to be terminated unconditionally", description = "Non-empty `switch` clauses have to be terminated unconditionally with break or return, i.e. no fall-through.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@ACheckRuleset(ruleId = "16.3", ruleset = ERuleset.MISRA)
public class SwitchClauseIsTerminatedByBreakStatementCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('switch')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// A label directly followed by another label, or one that ends the switch, gets no entry
		// and is never reported; e.g. in `case 1: case 2: x = 2;` only case 2 is checked.
		Map<ShallowEntity, ShallowEntity> caseOrDefaultToLastStatementMapping = calculatelastChildByCaseOrDefaultEntity(
				entity);

		for (Map.Entry<ShallowEntity, ShallowEntity> entry : caseOrDefaultToLastStatementMapping.entrySet()) {
			ShallowEntity lastEntry = entry.getValue();
			// For an anonymous block only its direct last child is inspected, so exits nested
			// deeper inside it do not count.
			if (!LanguageFeatureParser.CPP.isCaseOrDefaultExitStatement(lastEntry) && !isFallThroughAnnotation(lastEntry)
					&& (!lastEntry.getSubtype().equals("anonymous block")
							|| !LanguageFeatureParser.CPP.isCaseOrDefaultExitStatement(CollectionUtils.getLast(lastEntry.getChildren())))) {

				// Case labels are reported with their name appended, e.g. `case 2`, while default
				// labels appear just as `default`.
				String inferredInformation = entry.getKey().getSubtype();
				if (inferredInformation.equals("case")) {
					inferredInformation += " " + entry.getKey().getName();
				}

				createFindingOnFirstLine("`" + inferredInformation + "` has to be terminated unconditionally",
						entry.getKey());
			}
		}
	}

	private static boolean isFallThroughAnnotation(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META
				&& "attribute annotation".equals(entity.getSubtype())
				&& "fallthrough".equals(entity.getName());
	}

	// Walks the direct children in order and remembers the most recent label. Each later non-label
	// child overwrites that label's entry, so the map ends up holding the last one. Children
	// before the first label are ignored.
	private static Map<ShallowEntity, ShallowEntity> calculatelastChildByCaseOrDefaultEntity(ShallowEntity entity) {

		// Identity keys keep distinct label entities apart regardless of equals; the iteration
		// order of this map, and so the order of findings, is not defined.
		Map<ShallowEntity, ShallowEntity> mapping = new IdentityHashMap<>();

		ShallowEntity currentCaseOrDefault = null;

		for (ShallowEntity shallowEntity : entity.getChildren()) {
			if (LanguageFeatureParser.CPP.isCaseOrDefault(shallowEntity)) {
				currentCaseOrDefault = shallowEntity;
			} else if (currentCaseOrDefault != null) {
				mapping.put(currentCaseOrDefault, shallowEntity);
			}
		}
		return mapping;
	}

}
