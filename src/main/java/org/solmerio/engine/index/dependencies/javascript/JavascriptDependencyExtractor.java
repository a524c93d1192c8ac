package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.javascript.ClosureDependencyResult;
import eu.galriro.check.framework.util.javascript.ClosureJavaScriptDependencyExtractor;
import eu.galriro.check.framework.util.javascript.TypeScriptDependencyExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts dependencies from JavaScript and TypeScript files.
 */
public class JavascriptDependencyExtractor extends DependencyExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		List<TypeDependencies> result = new ArrayList<>();
		result.addAll(getClosureDependencies(tokenElementInfo));
		// Closure dependencies are collected for every file. TypeScript import dependencies are
		// added only when the path is a TypeScript file.
		if (TypeScriptDependencyExtractor.isTypeScriptFile(uniformPath)) {
			result.addAll(getTypeScriptDependencies(tokenElementInfo));
		}
		return result;
	}

	/** Returns the dependencies extracted by Closure based on token level analysis. */
	private List<TypeDependencies> getClosureDependencies(TokenElementInfo tokenElementInfo) {
		List<TypeDependencies> result = new ArrayList<>();
		ClosureDependencyResult closureDependencies = new ClosureJavaScriptDependencyExtractor()
				.getActualDependencies(tokenElementInfo.getShallowEntities(),
						tokenElementInfo.getTokens());
		Map<String, SetMap<String, IToken>> dependenciesByNamespace = closureDependencies
				.getDependenciesByNamespace();
		// Each Closure namespace becomes its own entry, with one location per token that refers to
		// a dependency.
		for (String namespace : dependenciesByNamespace.keySet()) {
			SetMap<String, IToken> dependencies = dependenciesByNamespace.get(namespace);
			ListMap<String, TextRegionLocation> locations = new ListMap<>();
			for (String dependency : dependencies.getKeys()) {
				for (IToken dependencyLocation : dependencies.getCollection(dependency)) {
					locations
							.add(dependency, createLocation(uniformPath, dependencyLocation));
				}
			}
			result.add(new TypeDependencies(namespace, locations));
		}
		return result;
	}

	/**
	 * Extracts TypeScript dependencies from the given {@link TokenElementInfo}.
	 * Therefore, the relevant import statements will be retrieved from the meta
	 * entities, considering import statements and triple slash directives.
	 */
	private List<TypeDependencies> getTypeScriptDependencies(TokenElementInfo tokenElementInfo) {
		List<TypeDependencies> result = new ArrayList<>();

		ListMap<String, TextRegionLocation> locations = new ListMap<>();

		for (ShallowEntity entity : tokenElementInfo.getShallowEntities()) {
			// Only META entities are passed on. Among them, the subtype decides which import form
			// applies.
			if (entity.getType().equals(EShallowEntityType.META)) {
				extractTypeScriptDependenciesFromImportStatements(entity, tokenElementInfo,
						locations);
			}
		}

		// All TypeScript dependencies of the file share one entry, whose type is derived from the
		// file's own uniform path.
		String fileTypePrefix = TypeScriptDependencyExtractor
				.convertUniformPathToTypeFormat(tokenElementInfo.getUniformPath());
		result.add(new TypeDependencies(TypeScriptDependencyExtractor
				.createFileType(fileTypePrefix), locations));

		return result;
	}

	/**
	 * Checks subtypes of MetaEntities and extract relevant dependencies if they
	 * contain an import statement. The currently extracted dependencies will be
	 * added to the given locations list.
	 */
	private void extractTypeScriptDependenciesFromImportStatements(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, TextRegionLocation> locations) {
		switch (entity.getSubtype()) {
		case "import":
			addTypeScriptImportStatementDependency(entity, tokenElementInfo, locations);
			break;
		case "star import":
			addTypeScriptStarImportStatementDependency(entity, tokenElementInfo, locations);
			break;
		case "default export import":
		case "object export import":
			addTypeScriptObjectOrDefaultExportImportStatementDependency(entity, tokenElementInfo,
					locations);
			break;
		case "triple slash directive import":
			addTypeScriptTripleSlashDirectiveDependency(entity, tokenElementInfo, locations);
			break;
		// META entities with any other subtype contribute no dependency.
		default:
			break;
		}
	}

	/**
	 * Adds the dependency entry for the import statement contained in the given
	 * entity when an import statements contains the name of a specific type.
	 */
	private void addTypeScriptImportStatementDependency(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, TextRegionLocation> locations) {
		// The entity name must hold the imported names and the module path separated by
		// ":#from#:", e.g. "A, B:#from#:'./util'". Without the marker, the index access on the
		// next line throws.
		String[] importStatement = entity.getName().split(":#from#:");

		String filePath = importStatement[1].trim();
		String typeName = createTypeNameFromPathOrEntityName(filePath);

		// Modules with no known type under the resolved path are ignored.
		if (!typeLookupEnvironment.hasTypeWithPrefix(typeName)) {
			return;
		}

		String[] allImportedTypes = importStatement[0].split(",");
		for (String importedType : allImportedTypes) {
			// Each imported name yields "<path>.<name>", and all of them are located at the
			// statement's first token.
			locations.add(typeName.concat("." + importedType.trim()),
					createDependencyLocation(tokenElementInfo, entity));
		}
	}

	/** Adds the dependency entry for the star import statement contained in the given entity. */
	private void addTypeScriptStarImportStatementDependency(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, TextRegionLocation> locations) {
		String typeName = createTypeNameFromPathOrEntityName(entity.getName());

		if (!typeLookupEnvironment.hasTypeWithPrefix(typeName)) {
			return;
		}

		locations.add(TypeScriptDependencyExtractor.createFileType(typeName),
				createDependencyLocation(tokenElementInfo, entity));
	}

	/** Creates a text region location from the given token element info and entity. */
	private TextRegionLocation createDependencyLocation(TokenElementInfo tokenElementInfo,
			ShallowEntity entity) {
		// The location is the entity's first token, so every dependency from one statement points
		// to the same place.
		return createLocation(uniformPath, tokenElementInfo.getTokens().get(
				entity.getStartTokenIndex()));
	}

	/**
	 * Adds the dependency entry for the import statement contained in the given
	 * entity when an import statements contains the name of an object, use of
	 * typescript 'export =' or a default, use of typescript 'export default'
	 * export of a file.
	 */
	private void addTypeScriptObjectOrDefaultExportImportStatementDependency(
			ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, TextRegionLocation> locations) {
		String typeName = createTypeNameFromPathOrEntityName(entity.getName());

		// The suffix distinguishes a default export from an object export of the same module.
		if (entity.getSubtype().equals("default export import")) {
			typeName = typeName.concat(".defaultExport");
		} else {
			typeName = typeName.concat(".objectExport");
		}

		if (!typeLookupEnvironment.hasTypeWithPrefix(typeName)) {
			return;
		}

		locations.add(typeName, createDependencyLocation(tokenElementInfo, entity));
	}

	/** Adds the dependency entry for the triple slash directive contained in the given entity. */
	private void addTypeScriptTripleSlashDirectiveDependency(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, TextRegionLocation> locations) {
		// Example: `/// <reference path="../a/b.d.ts" />` becomes
		// `///<referencepath="../a/b.d.ts"/>`. Taking the part after the last '=' gives
		// `"../a/b.d.ts"/>`, and removing quotes and "/>" leaves `../a/b.d.ts`. Whitespace inside
		// the path is removed as well.
		String referencePath = StringUtils.removeWhitespace(entity.getName());
		referencePath = StringUtils.getLastPart(referencePath, '=');
		referencePath = StringUtils.removeAll(referencePath, new String[] { "/>", "\"", "'" });

		// Only references to TypeScript files (.ts, .d.ts, .tsx) are considered
		Matcher extensionMatcher = Pattern.compile("(\\.tsx$|(\\.d)?\\.ts$)").matcher(referencePath);
		// The pattern is anchored at the end and allows an optional ".d", so "b.d.ts" matches from
		// ".d" and leaves "b". A path with any other extension ends the method here.
		if (!extensionMatcher.find()) {
			return;
		}

		referencePath = referencePath.substring(0, extensionMatcher.start());
		String typeName = createTypeNameFromPathOrEntityName(referencePath);
		String fileType = TypeScriptDependencyExtractor.createFileType(typeName);
		// Unlike star imports, the lookup here checks the file type itself rather than the plain
		// path.
		if (!typeLookupEnvironment.hasTypeWithPrefix(fileType)) {
			return;
		}

		locations.add(fileType, createDependencyLocation(tokenElementInfo, entity));
	}

	/** Creates a type name from the given path. */
	private String createTypeNameFromPathOrEntityName(String relativePath) {
		// Quotes are stripped first, so the path can be resolved relative to the importing file's
		// uniform path.
		relativePath = StringUtils.removeAll(relativePath, new String[] { "\"", "'" });
		String fullPath = UniformPathUtils.resolveRelativePath(uniformPath, relativePath);
		return TypeScriptDependencyExtractor.normalizeSlashes(fullPath);
	}

}
