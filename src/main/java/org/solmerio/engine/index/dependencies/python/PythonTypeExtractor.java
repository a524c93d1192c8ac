/*
 * Lists the type names a Python file defines for the dependency index: one name for the module
 * itself and one for each class, repeated under every path suffix of the file. The module path is
 * derived the same way PythonDependencyExtractor derives importing types, so names on both sides
 * can match.
 */
package org.solmerio.engine.index.dependencies.python;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;

/** Extracts the types of python files. */
public class PythonTypeExtractor extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) throws SolmeRioException {

		// remove file extension
		String pathNoExtension = null;
		// An __init__.py file names its package, so its parent directory is used instead of the
		// file name.
		if (PythonDependencyExtractor.isInitPy(uniformPath)) {
			pathNoExtension = UniformPathUtils.getParentPath(uniformPath);
		} else {
			pathNoExtension = PythonDependencyExtractor.removeFileExtension(uniformPath);
		}

		List<String> typeNames = new ArrayList<>();
		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(ELanguage.PYTHON)
				.parseTopLevel(ScannerUtils.getTokens(content, ELanguage.PYTHON));
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE);
        // Only entities with subtype "class" remain, so other type entities produce no name.
        types.removeIf(type -> !type.getSubtype().equals("class"));
		for (String suffix : getAllPathSuffixes(pathNoExtension)) {
			String pythonType = PythonDependencyExtractor.pythonTypeFromUniformPath(suffix);
			for (ShallowEntity entity : types) {
				typeNames.add(pythonType + "." + entity.getName());
			}
			// The module name itself is added after its class names, once per suffix.
			typeNames.add(pythonType);
		}

		return toTypes(typeNames);
	}
}
