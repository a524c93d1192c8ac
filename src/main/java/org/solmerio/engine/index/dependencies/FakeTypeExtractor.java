package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A fake implementation for an {@link ITypeExtractor} that simply uses the
 * file's path to create the type name. The last file extension is removed, all
 * dots are replaced by underscores, and all path separators are replaced by
 * dots.
 */
public class FakeTypeExtractor extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content) {
		// Example: "src/a.b/Foo.java" becomes "src/a.b/Foo", then "src/a_b/Foo", then
		// "src.a_b.Foo".
		uniformPath = StringUtils.removeLastPart(uniformPath, '.');
		// Dots must be replaced before slashes, otherwise the dots produced from path separators
		// would turn into underscores.
		uniformPath = uniformPath.replace('.', '_');
		uniformPath = uniformPath.replace('/', '.');
		return toType(uniformPath);
	}

}
