/*
 * Builds the list of C# types found in parsed shallow entities, each with its namespace-qualified
 * name, its named attribute children and the identifiers after its colon as supertypes. An
 * anonymous CsTypeVisitorBase walks the entities in pre-order and pushes each namespace and type
 * onto the base class's scope stack, so getCurrentNamespace() inside visitType yields the
 * enclosing namespaces and outer types.
 */
package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/** Strategy to extract C# types using the shallow parser. */
public class CsTypeExtractor extends ShallowEntityTypeExtractorBase {

	/** Creates the {@link CsTypeExtractor}. */
	public CsTypeExtractor() {
		super(ELanguage.CS);
	}

	@Override
	protected List<ITypeExtractor.Type> extractTypes(List<ShallowEntity> entities) {
		final List<ITypeExtractor.Type> types = new ArrayList<>();

		// Passing true makes delegate methods count as types, so they are recorded like classes.
		IShallowEntityVisitor visitor = new CsTypeVisitorBase(true) {
			@Override
			protected void visitType(ShallowEntity entity) {
				ITypeExtractor.Type type = new ITypeExtractor.Type(
						toQualifiedName(getCurrentNamespace(), entity.getName()), getAttributes(entity),
						getSuperTypes(entity));
				types.add(type);
			}

		};
		ShallowEntity.traverse(entities, visitor);
		return types;
	}

	/** Returns supertype tokens for the given entity. */
	private static List<String> getSuperTypes(ShallowEntity type) {
		List<String> superTypes = new ArrayList<>();
		UnmodifiableList<IToken> tokens = type.ownStartTokens();
		// The index points at the first COLON that is directly followed by an IDENTIFIER; without
		// such a pair the type has no supertypes.
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, ETokenType.COLON, ETokenType.IDENTIFIER);
		if (index != -1) {
			// For "class A : B, C {" this collects B and C and stops at the brace; every
			// identifier up to the brace is kept. The last start token is never examined.
			while (index + 1 < tokens.size() && tokens.get(index).getType() != ETokenType.LBRACE) {
				if (tokens.get(index).getType() == ETokenType.IDENTIFIER) {
					superTypes.add(tokens.get(index).getText());
				}
				++index;
			}
		}
		return superTypes;
	}

	/** Returns all attribute names for a given entity. */
	private static ArrayList<String> getAttributes(ShallowEntity type) {
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(type.getChildren(),
				EShallowEntityType.ATTRIBUTE);
		// Attributes with an empty name are dropped.
		return new ArrayList<>(CollectionUtils.filterAndMap(attributes,
				attribute -> !StringUtils.isEmpty(attribute.getName()), ShallowEntity::getName));
	}

}
