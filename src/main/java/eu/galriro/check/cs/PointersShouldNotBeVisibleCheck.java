/*
 * Reports public or protected fields that are not readonly and whose resolved type is
 * `System.IntPtr` or `System.UIntPtr`. The XPath picks the candidate fields by modifiers.
 * `processEntity` then extracts a declared name from the field's own start tokens and asks the
 * type-resolution lookup for that entity whether the name is bound to one of the two pointer
 * types. It creates at most one finding per field entity.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

@ACheck(name = "Pointers should not be visible", description = "A public or protected `System.IntPtr` or `System.UIntPtr` field is not read-only.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.CS }, parameters = { ECheckParameter.TYPE_RESOLUTION, ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class PointersShouldNotBeVisibleCheck extends EntityCheckBase {

	// Fully qualified names, compared against the resolved type of the field rather than against
	// its source text.
	private static final Set<String> POINTER_TYPE_NAMES = CollectionUtils.asHashSet("System.IntPtr", "System.UIntPtr");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Restricts the check to ATTRIBUTE nodes that are direct children of TYPE nodes, carry
		// `public` or `protected`, and lack `readonly`.
		return "//TYPE/ATTRIBUTE[" + "anymodifier('public','protected') and " + "not(modifiers('readonly'))" + "]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> fieldNames = LanguageFeatureParser.CS.getVariableNamesFromTokens(entity.ownStartTokens());
		// Nothing to check if no variable name could be extracted from the declaration tokens.
		if (fieldNames.isEmpty()) {
			return;
		}

		ScopedTypeLookup typeLookup = context.getTypeResolution().getTypeLookup(entity);
		// Only one name is checked; in `public IntPtr a, b;` all declarators share one declared
		// type.
		String fieldName = CollectionUtils.getAny(fieldNames).getText();

		// Skips names the scoped lookup does not know, so the type query below only runs for
		// resolved variables.
		if (!typeLookup.containsVariable(fieldName)) {
			return;
		}

		for (String illegalTypeName : POINTER_TYPE_NAMES) {
			if (typeLookup.hasFullyQualifiedTypeName(fieldName, illegalTypeName)) {
				createFinding("Fields of type `" + illegalTypeName
						+ "` should not be `public` or `protected` without being `readonly`", entity);
				// Stops after the first matching type name so a field yields one finding, even
				// though the set holds two names.
				break;
			}
		}
	}

}
