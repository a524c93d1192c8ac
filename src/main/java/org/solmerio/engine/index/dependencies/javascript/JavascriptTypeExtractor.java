/*
 * Builds the type names that dependency resolution can refer to for a JavaScript or TypeScript
 * file. Closure namespaces provided by the file are collected for every file. Only TypeScript
 * files add more: a file type, one name per named top-level type or function under the file's
 * dotted prefix, and marker names for default and object exports.
 */
package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.javascript.ClosureJavaScriptDependencyExtractor;
import eu.galriro.check.framework.util.javascript.TypeScriptDependencyExtractor;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;

/**
 * Extracts the types that {@link JavascriptDependencyExtractor} resolves: the
 * Closure namespaces a file provides and, for TypeScript files, the file type,
 * the names of its top-level types and functions below the file's dotted path,
 * and its default ("export default") or object ("export =") export.
 */
public class JavascriptTypeExtractor extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		// Only top-level entities are parsed, so nested classes or functions never become type
		// names.
		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(ELanguage.JAVASCRIPT)
				.parseTopLevel(ScannerUtils.getTokens(content, ELanguage.JAVASCRIPT, uniformPath));
		List<String> typeNames = new ArrayList<>(ClosureJavaScriptDependencyExtractor.getProvidedNamespaces(entities));
		if (TypeScriptDependencyExtractor.isTypeScriptFile(uniformPath)) {
			// Every TypeScript name below shares this prefix, which the library derives from the
			// uniform path.
			String fileTypePrefix = TypeScriptDependencyExtractor.convertUniformPathToTypeFormat(uniformPath);
			typeNames.add(TypeScriptDependencyExtractor.createFileType(fileTypePrefix));
			for (ShallowEntity entity : entities) {
				// Unnamed top-level entities, such as anonymous functions, are skipped.
				if ((entity.getType() == EShallowEntityType.TYPE || entity.getType() == EShallowEntityType.METHOD)
						&& entity.getName() != null) {
					typeNames.add(fileTypePrefix + "." + entity.getName());
				}
			}
			// Runs of whitespace become one space, so "export\n  default" is matched as "export
			// default".
			String compactContent = content.replaceAll("\\s+", " ");
			if (compactContent.contains("export default")) {
				typeNames.add(fileTypePrefix + ".defaultExport");
			}
			// This catches "export = foo" and also "export=" only if a space follows "export".
			if (compactContent.contains("export =")) {
				typeNames.add(fileTypePrefix + ".objectExport");
			}
		}
		return toTypes(typeNames);
	}
}
