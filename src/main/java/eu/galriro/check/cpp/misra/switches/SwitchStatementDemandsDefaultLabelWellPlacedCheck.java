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

import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>
 * Implements MISRA rule 16.5: A default label shall appear as the last switch
 * label of a switch statement.
 * </p>
 * <pre>
 * Code example:
 * 	{@code
 * 		switch (x) {
 * 			case 1:
 * 				x = 3;
 * 				break;    // ok
 * 			default:     	   // ok, last case
 * 				break;
 * 			
 * 		}
 * 		switch (x) {
 * 			default:       // Noncompliant, not last case
 * 				break;
 * 				
 * 			case 1:
 * 				x = 3;      
 * 				break;    
 * 		 	
 * 		}
 * }</pre>
 */
@ACheck(name = "Switch statement should have a default label as last switch label.", description = "Switch statement should have a default label as last switch label.", groupName = "Readability", defaultEnablement = EFindingEnablement.RED, languages = {
		ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@ACheckRuleset(ruleId = "16.5", ruleset = ERuleset.MISRA)
public class SwitchStatementDemandsDefaultLabelWellPlacedCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//*[subtype('switch')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only direct META children of the switch are considered; labels nested in inner blocks
		// are not seen here.
		List<ShallowEntity> labels = entity.getChildrenOfType(EShallowEntityType.META).stream()
				.filter(SwitchStatementDemandsDefaultLabelWellPlacedCheck::isLabel).collect(Collectors.toList());

		// A switch without labels yields no finding. A switch without any default is not reported
		// by this check either.
		if (labels.isEmpty()) {
			return;
		}
		// -1 so that we don't iterate over the last element in order to
		// find default
		for (int i = 0; i < labels.size() - 1; i++) {
			ShallowEntity label = labels.get(i);
			if (isDefaultLabel(label)) {
				createFinding("`default` should be the last statement within `switch`", label.getStartLine());
			}
		}
	}

	private static boolean isDefaultLabel(ShallowEntity entity) {
		return entity.getType().equals(EShallowEntityType.META) && "default".equals(entity.getSubtype());
	}

	private static boolean isLabel(ShallowEntity entity) {
		String subtype = entity.getSubtype();
		return entity.getType().equals(EShallowEntityType.META)
				&& ("default".equals(subtype) || "case".equals(subtype));
	}

}
