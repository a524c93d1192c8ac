package org.solmerio.engine.index.dependencies.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Extracts the dependencies of python files. */
public class PythonDependencyExtractor extends DependencyExtractorBase {

	/** Filename of __init__ python files. */
	private static final String INIT_PY = "__init__.py";

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {

		List<TypeDependencies> typeDependencies = new ArrayList<>();

		List<ShallowEntity> topLevelEntities = new ArrayList<>();
		for (ShallowEntity shallowEntity : tokenElementInfo.getShallowEntities()) {
			if (isClass(shallowEntity)) {
				Pair<String, ListMap<String, TextRegionLocation>> classDependencies = extractDependenciesFromType(
						shallowEntity.getChildren(), includeThirdPartyDependencies);
				typeDependencies.add(new TypeDependencies(classDependencies.getFirst(), classDependencies.getSecond()));
			} else {
				topLevelEntities.add(shallowEntity);
			}
		}

		// this call also happens if topLevelEntities is empty, so that the
		// file itself is always reported as an importing type
		Pair<String, ListMap<String, TextRegionLocation>> topLevelDependencies = extractDependenciesFromType(
				topLevelEntities, includeThirdPartyDependencies);

		typeDependencies.add(new TypeDependencies(topLevelDependencies.getFirst(), topLevelDependencies.getSecond()));

		return typeDependencies;
	}

	/** Returns true if this entity is a class. */
	private static boolean isClass(ShallowEntity shallowEntity) {
		return (shallowEntity.getType() == EShallowEntityType.TYPE) && shallowEntity.getSubtype().equals("class");
	}

	/**
	 * Obtains the imports of the given entities, formats the imports and adds
	 * them to the list of dependencies for the importing type.
	 */
	private Pair<String, ListMap<String, TextRegionLocation>> extractDependenciesFromType(List<ShallowEntity> content,
			boolean includeThirdPartyDependencies) {

		Map<String, List<IToken>> imports = new LinkedHashMap<>();
		extractAllImports(content, imports);

		String path = null;
		boolean initPy = false;
		// An __init__.py stands for its package, so the directory path is used as the module path
		// and as the self-reference filter.
		if (isInitPy(uniformPath)) {
			path = UniformPathUtils.getParentPath(uniformPath);
			initPy = true;
		} else {
			path = uniformPath;
		}

		ListMap<String, TextRegionLocation> dependencies = new ListMap<>();
		reformatAndFilterImports(includeThirdPartyDependencies, imports, dependencies,
				path);

		String importingType = path;
		if (!initPy) {
			importingType = removeFileExtension(importingType);
		}
		// All entities passed for one class share that class as parent, so the class name is
		// appended; top-level entities have no parent and keep the module name. Example: class C
		// in "a/b.py" gives "a/b.C" and then "a.b.C".
		if (!content.isEmpty() && content.get(0).getParent() != null) {
			importingType = importingType + '.' + content.get(0).getParent().getName();
		}
		importingType = pythonTypeFromUniformPath(importingType);
		// Third-party lookup is off here because the importing type must come from this project's
		// own extracted types.
		importingType = resolveImportedType(importingType, false);
		CCSMAssert.isFalse(importingType == null, "Importing type not found, "
				+ "something went wrong during dependency extraction or type extraction.");

		return new Pair<>(importingType, dependencies);
	}

	/** Turns a uniform path into a potential python type name by removing the file extension. */
	static String removeFileExtension(String uniformPath) {
		return StringUtils.removeLastPart(uniformPath, '.');
	}

	/** Turns a uniform path into a potential python type name by replacing '/' with '.' */
	static String pythonTypeFromUniformPath(String uniformPath) {
		return uniformPath.replace('/', '.');
	}

	/** Collects all imports of the current file */
	private void extractAllImports(List<ShallowEntity> content, Map<String, List<IToken>> imports) {
		for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils.getAllEntities(content)) {
			if (shallowEntity.getType() == EShallowEntityType.META && (shallowEntity.getSubtype().equals("import")
					|| shallowEntity.getSubtype().equals("from"))) {
				// The map keeps the order in which a name was first imported. A repeated name
				// keeps its original place, but its tokens are replaced by those of the later
				// import.
				imports.putAll(handleImport(shallowEntity));
			}
		}
	}

	/**
	 * Resolves all imports of a file to types. References to types in the current
	 * file are ignored.
	 */
	private void reformatAndFilterImports(boolean includeThirdPartyDependencies, Map<String, List<IToken>> imports,
			ListMap<String, TextRegionLocation> dependencies, String path) {

		for (Map.Entry<String, List<IToken>> singleImport : imports.entrySet()) {
			// resolve type names from all imports
			String resolvedType = resolveImportedType(singleImport.getKey(), includeThirdPartyDependencies);

			// ignores self-references
			if (resolvedType != null && !(resolvedType.equals(path))) {
				dependencies.add(resolvedType, createLocation(uniformPath, singleImport.getValue()));
			}
		}
	}

	/**
	 * Returns a map of all imported type names to the corresponding tokens for the given ShallowEntity.
	 */
	private Map<String, List<IToken>> handleImport(ShallowEntity importEntity) {
		List<IToken> importTokens = importEntity.ownStartTokens();
		Map<String, List<IToken>> imports = new LinkedHashMap<>();
		// Example: for "from x import a, b", the tokens up to and including IMPORT are put before
		// each part, so the names become "x.a" and "x.b".
		if (TokenStreamUtils.contains(importTokens, ETokenType.COMMA)) {
			List<IToken> pathTokens = new ArrayList<>();
			if (TokenStreamUtils.contains(importTokens, ETokenType.IMPORT)) {

				// The +1 keeps the IMPORT token in the shared prefix, so each part still gets the
				// dot that IMPORT adds.
				int splitPosition = TokenStreamUtils.firstTokenOfType(importTokens, ETokenType.IMPORT) + 1;
				pathTokens = importTokens.subList(0, splitPosition);
				importTokens = importTokens.subList(splitPosition, importTokens.size());
			}
			List<List<IToken>> importsSplit = TokenStreamUtils.split(importTokens, ETokenType.COMMA);
			for (List<IToken> tokenList : importsSplit) {
				extractImportType(Stream.concat(pathTokens.stream(), tokenList.stream()).collect(Collectors.toList()),
						imports);
			}
		} else {
			extractImportType(importTokens, imports);
		}
		return imports;
	}

	/** Extracts the imported type for a single import declaration. */
	private void extractImportType(List<IToken> importTokens, Map<String, List<IToken>> imports) {
		boolean previousMetaToken = false;
		StringBuilder importBuilder = new StringBuilder();

		for (IToken token : importTokens) {
			// A leading dot marks a relative import and is resolved against the current file's
			// directory. Example: in "pkg/mod.py", "from .util import x" gives "pkg.util.x".
			if (importBuilder.length() == 0 && token.getType() == ETokenType.DOT) {
				importBuilder.append(pythonTypeFromUniformPath(UniformPathUtils.getParentPath(uniformPath)));
				importBuilder.append(token.getText());
			} else if (token.getType() == ETokenType.IMPORT || token.getType() == ETokenType.FROM) {

				// The dot is added only at the second keyword, to join the FROM module and the
				// imported name. A plain "import" gets no leading dot.
				if (previousMetaToken) {
					importBuilder.append('.');
				}
				previousMetaToken = true;
			} else if (token.getType() == ETokenType.AS) {
				// An alias is not part of the imported name, so "import numpy as np" gives
				// "numpy".
				break;
			} else {
				appendTokenIfValid(previousMetaToken, importBuilder, token);
			}
		}
		// The whole token list is kept so that the finding location covers the full import
		// statement.
		imports.put(importBuilder.toString(), importTokens);
	}

	/** Appends the text of a token to an import string builder if it was preceded by a meta token. */
	private static void appendTokenIfValid(boolean previousMetaToken, StringBuilder importBuilder, IToken token) {
		// Only identifiers and dots that follow a keyword become part of the name. Any other
		// tokens are dropped.
		if (previousMetaToken && (token.getType() == ETokenType.IDENTIFIER || token.getType() == ETokenType.DOT)) {
			importBuilder.append(token.getText());
		}
	}

	/** Checks if the given path belongs to an __init__.py file. */
	public static boolean isInitPy(String uniformPath) {
		// Only the last path element is compared, so an __init__.py in any directory matches.
		return UniformPathUtils.getElementName(uniformPath).equals(INIT_PY);
	}
}
