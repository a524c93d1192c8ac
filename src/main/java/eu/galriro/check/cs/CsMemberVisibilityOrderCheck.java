/*
 * Adapts the visibility-ordering check to C#. It gives the base class C#'s expected modifier
 * sequence and resolves members that have no explicit access modifier to PRIVATE.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.MemberVisibilityOrderCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

/**
 * C# version of {@link MemberVisibilityOrderCheckBase}. Members without an
 * access modifier are treated as private.
 */
@ACheck(name = "Ordering of members by visibility (C#)", description = CsMemberVisibilityOrderCheck.CHECK_DESC, groupName = "Bad practice", languages = ELanguage.CS, defaultEnablement = EFindingEnablement.OFF, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CsMemberVisibilityOrderCheck extends MemberVisibilityOrderCheckBase {

	public static final String CHECK_NAME = "Ordering of members by visibility (C#)";

	// Referenced by the `@ACheck` annotation as the rule text shown to users.
	public static final String CHECK_DESC = "In every class, the order of the access modifier should be as follows: public, protected, internal, private";

	/** {@inheritDoc} */
	@Override
	protected List<ETokenType> getOderedModifier() {
		// INTERNAL sits between PROTECTED and PRIVATE, so an internal member placed after a
		// private one breaks the order.
		return Arrays.asList(ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.INTERNAL, ETokenType.PRIVATE);
	}

	/** {@inheritDoc} */
	@Override
	protected ETokenType getAccessModifierFromMember(ShallowEntity member) {
		ETokenType type = super.getAccessModifierFromMember(member);

		// A null from the base class means no access modifier token was found. Mapping it to
		// PRIVATE ranks such members with private ones in the list above.
		if (type == null) {
			return ETokenType.PRIVATE;
		}
		return type;
	}

}
