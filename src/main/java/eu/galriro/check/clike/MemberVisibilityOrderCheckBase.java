package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class of checks that the members of a class are ordered by their access modifiers.
 */
public abstract class MemberVisibilityOrderCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//TYPE[subtype('class')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity type) throws CheckException {
		List<ETokenType> order = getOderedModifier();
		int highestRank = -1;
		ETokenType highestModifier = null;
		for (ShallowEntity member : type.getChildren()) {
			if (member.getType() != EShallowEntityType.ATTRIBUTE && member.getType() != EShallowEntityType.METHOD) {
				continue;
			}
			ETokenType modifier = getAccessModifierFromMember(member);
			int rank = order.indexOf(modifier);
			if (rank < 0) {
				continue;
			}
			if (rank < highestRank) {
				createFindingOnFirstLine("`" + member.getName() + "` (" + modifier.name().toLowerCase()
						+ ") should be declared before " + highestModifier.name().toLowerCase() + " members", member);
			} else {
				highestRank = rank;
				highestModifier = modifier;
			}
		}
	}

	/** Returns the access modifiers in the expected order. */
	protected abstract List<ETokenType> getOderedModifier();

	/** Returns the access modifier of the member, or <code>null</code> if it has none. */
	protected ETokenType getAccessModifierFromMember(ShallowEntity member) {
		List<ETokenType> order = getOderedModifier();
		for (IToken token : member.ownStartTokens()) {
			if (token.getType() == ETokenType.LPAREN || token.getType() == ETokenType.EQ) {
				break;
			}
			if (order.contains(token.getType())) {
				return token.getType();
			}
		}
		return null;
	}
}
