package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Dependency extractor for C/C++ code. Creates the "cpp-header:" and "cpp-method:" type dependencies.
 */
public class CppDependencyExtractor extends DependencyExtractorBase {

	/** The currently built up list of dependencies */
	private final ListMap<String, TextRegionLocation> dependencies = new ListMap<>();

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		List<ShallowEntity> entities = tokenElementInfo.getRawShallowEntities();
		// All entities are visited, not just top-level ones, so nested includes and declarations
		// are found too.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			extractDependencyFromEntity(includeThirdPartyDependencies, entity);
		}
		// Dependencies are keyed by the uniform path itself, not by a derived element name.
		return Collections.singletonList(new TypeDependencies(uniformPath, dependencies));
	}

	/** Extract a dependency from the provided entity. */
	private void extractDependencyFromEntity(boolean includeThirdPartyDependencies, ShallowEntity entity) {
		switch (entity.getType()) {
		case META:
			extractDependencyFromMetaEntity(includeThirdPartyDependencies, entity);
			break;
		case METHOD:
			extractDependencyFromMethodEntity(includeThirdPartyDependencies, entity);
			break;
		default:
			// ignore other entity types
			break;
		}

	}

	/**
	 * Checks whether the given method entity is a method declaration (and not an implementation).
	 */
	private static boolean isMethodDeclaration(ShallowEntity entity) {
		return entity.getSubtype().contains("declaration");
	}

	/**
	 * Extracts dependency from method entities. The entity must represent a method *declaration*, not a method
	 * implementation.
	 */
	private void extractDependencyFromMethodEntity(boolean includeThirdPartyDependencies, ShallowEntity entity) {
		// Only declarations create dependencies; they point at the implementations that
		// CppTypeExtractor offers as types. Pure virtual methods have no implementation to point
		// at.
		if (!isMethodDeclaration(entity) || isPureVirtual(entity)) {
			return;
		}

		String methodName = CppDependencyUtils.getMethodName(entity);
		// If no method name is found, the entity is skipped.
		if (methodName == null) {
			return;
		}
		addDependency(CppTypeExtractor.METHOD_TYPE_PREFIX + methodName, createLocation(entity),
				includeThirdPartyDependencies);
	}

	/** Extracts a dependency from a meta entity (usually include statements). */
	private void extractDependencyFromMetaEntity(boolean includeThirdPartyDependencies, ShallowEntity entity) {
		// The subtype of a meta entity holds the directive text. Group 1 is the included path.
		Matcher matcher = CPreprocessor.INCLUDE_PATTERN.matcher(entity.getSubtype());
		if (matcher.find()) {
			addHeaderInclude(matcher.group(1), createLocation(entity), includeThirdPartyDependencies);
		}
	}

	/**
	 * Creates a location in the current uniform path spanning the tokens of the given entity.
	 */
	private TextRegionLocation createLocation(ShallowEntity entity) {
		return createLocation(uniformPath, entity.includedTokens());
	}

	/**
	 * Adds a dependency. If third party dependencies are not included, then the dependency is only added if it is a
	 * known type.
	 */
	private void addDependency(String dependency, TextRegionLocation location,
			boolean includeThirdPartyDependencies) {
		// Unknown names are kept only when third-party dependencies are requested.
		if (includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(dependency)) {
			dependencies.add(dependency, location);
		}
	}

	/**
	 * Adds a dependency to an included header file. The include string that was used to include the file must be given.
	 * If third party dependencies are not included, then the dependency is only added if it is a known type.
	 */
	private void addHeaderInclude(String include, TextRegionLocation location, boolean includeThirdPartyDependencies) {
		include = FileSystemUtils.normalizeSeparators(include);
		include = UniformPathUtils.cleanPath(include);
		// Leading "../" segments that the cleanup cannot resolve are removed, so the include can
		// match a header path suffix.
		include = include.replaceFirst("^(\\.\\./)*", "");
		include = CppDependencyUtils.normalizeHeaderPath(include);
		String dependency = CppTypeExtractor.HEADER_TYPE_PREFIX + include;

		addDependency(dependency, location, includeThirdPartyDependencies);
	}

	/** Checks whether the method is a pure virtual method */
	private static boolean isPureVirtual(ShallowEntity method) {
		List<IToken> tokens = method.includedTokens();
		int length = tokens.size();

		// last 3 tokens are "= 0 ;"
		return length > 3 && tokens.get(length - 3).getType() == ETokenType.EQ
				&& tokens.get(length - 2).getText().equals("0");
	}

}
