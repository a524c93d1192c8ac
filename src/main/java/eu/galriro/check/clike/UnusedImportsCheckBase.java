package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class of checks for imports that are never used or that import the same name twice.
 */
public abstract class UnusedImportsCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		ListMap<String, ShallowEntity> imports = new ListMap<>();
		Set<IToken> importTokens = new HashSet<>();
		Set<String> fullyQualifiedNames = new HashSet<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(context.getAbstractSyntaxTree())) {
			if (!isImportStatement(entity)) {
				continue;
			}
			importTokens.addAll(entity.includedTokens());
			if (!fullyQualifiedNames.add(getFullyQualifiedNameFromImport(entity))) {
				createFinding("Duplicate import `" + getFullyQualifiedNameFromImport(entity) + "`", entity);
				continue;
			}
			imports.add(getSimpleNameFromImport(entity), entity);
		}
		for (IToken token : context.getTokens()) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				processComment(token, imports);
			} else if (!importTokens.contains(token)) {
				imports.removeCollection(token.getText());
			}
		}
		for (String simpleName : imports.getKeys()) {
			List<ShallowEntity> unused = imports.getCollection(simpleName);
			for (ShallowEntity entity : unused) {
				createFinding("Unused import `" + getFullyQualifiedNameFromImport(entity) + "`", entity);
			}
		}
	}

	/** Returns whether the entity is an import. */
	protected abstract boolean isImportStatement(ShallowEntity entity);

	/** Returns the simple name the import makes usable. */
	protected abstract String getSimpleNameFromImport(ShallowEntity entity);

	/** Returns the fully qualified name the import imports. */
	protected abstract String getFullyQualifiedNameFromImport(ShallowEntity entity);

	/** Marks the imports a comment uses (e.g. in documentation links) by removing them. */
	protected abstract void processComment(IToken token, ListMap<String, ShallowEntity> imports);
}
