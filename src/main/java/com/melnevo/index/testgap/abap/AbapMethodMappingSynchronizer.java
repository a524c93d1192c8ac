/*
 * Rebuilds the mapping from SCOV ids to method keys for ABAP files touched by a content delta.
 * Besides the changed and deleted files, it also cleans every file that includes them at any
 * depth. It finds those includers in the previous include index, which still holds the relations
 * that existed before the change. Mappings are removed per ABAP object, then rebuilt for every
 * cleaned path that was not deleted. For each rebuilt file, features are named after the file
 * itself, while method keys point into whichever file, own or included, holds the method body.
 * Both setters must run before process.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodInfoIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Updates the ABAP method mapping index when source code has changed.
 */
@ASolmeRioProcessor(description = "Updates the ABAP method mapping index when source code has changed.")
public class AbapMethodMappingSynchronizer extends SolmeRioProcessorBase {

	private TokenElementIndex contentIndex;
	private KeyDelta contentDelta;
	private AbapIncludeIndex includeIndex;
	private AbapIncludeIndex oldIncludeIndex;

	/** Index containing method mappings. */
	@ASolmeRioFieldParameter(parameter = "abap-method-mappings", attribute = "rw-index", description = "Index containing method mappings.")
	public AbapScovMethodMappingIndex mappingIndex;

	/** Index containing include relations. */
	@ASolmeRioParameter(name = "abap-includes", minOccurrences = 1, maxOccurrences = 1, description = "Index containing include relations.")
	public void setIncludeStoreAndDelta(
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous include index.") AbapIncludeIndex oldIndex,
			@ASolmeRioAttribute(name = "r-index", description = "The current include index.") AbapIncludeIndex newIndex) {
		oldIncludeIndex = oldIndex;
		includeIndex = newIndex;
	}

	/** Index containing element content. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "Index containing element content.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") TokenElementIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		contentIndex = newIndex;
		contentDelta = delta;
	}

	@Override
	public Void process() throws SolmeRioException {

		List<String> deletedAbapFiles = onlyAbapPaths(contentDelta.getDeletedKeysAsStrings());

		HashSet<String> pathsToClean = new HashSet<>(deletedAbapFiles);
		pathsToClean.addAll(onlyAbapPaths(contentDelta.getAddedOrChangedKeysAsStrings()));

		// Looping over a copy avoids changing the set while iterating it. One pass is enough,
		// because getInboundTransitive already follows includers at every depth.
		for (String path : new ArrayList<>(pathsToClean)) {
			/*
			 * We have to use old include index here, because the new one no
			 * longer has the old data.
			 */
			pathsToClean.addAll(oldIncludeIndex.getInboundTransitive(path));
		}

		for (String path : pathsToClean) {
			// Removal goes by object name, so every mapping whose key starts with that object's
			// prefix is cleared, including those that came from its includes.
			mappingIndex.removeMappingsByObjectName(pathToObject(path));
		}

		// Deleted files are only cleaned, never rebuilt. Files that included a deleted file are
		// still rebuilt, now without its methods.
		for (String path : CollectionUtils.differenceSet(pathsToClean, deletedAbapFiles)) {
			mappingIndex.putMappings(getMappings(path));
		}

		return null;
	}

	private Map<ScovIdFeature, String> getMappings(String uniformPath) throws SolmeRioException {
		Map<ScovIdFeature, String> result = new HashMap<>();
		result.putAll(getAndExtract(uniformPath, uniformPath));

		// The current include index is used here, so the rebuilt mapping reflects the relations
		// after the change.
		Set<String> outboundIncludes = includeIndex.getOutboundTransitive(uniformPath);
		for (String includedPath : outboundIncludes) {
			result.putAll(getAndExtract(includedPath, uniformPath));
		}

		return result;
	}

	private Map<ScovIdFeature, String> getAndExtract(String elementPath, String featurePath) throws SolmeRioException {
		Map<ScovIdFeature, String> mappings = new HashMap<>();

		TokenElementInfo includedElement = contentIndex.getValue(elementPath);

		// Missing content is logged and contributes no mappings, so the rest of the rebuild goes
		// on.
		if (includedElement == null) {
			getLogger().error("Could not retrieve content for '" + elementPath
					+ "' - either the content delta or the AbapIncludeIndex contains invalid information.");
			return CollectionUtils.emptyMap();
		}

		List<ShallowEntity> rootEntities = includedElement.getShallowEntities();
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.selectEntities(rootEntities,
				AbapMethodMappingSynchronizer::isNonEmptyMethod);

		for (ShallowEntity method : methods) {
			// The key is in the same path-plus-region format that MethodKeyTranslator builds and
			// parses, with the region spanning the method's start and end offsets.
			String methodId = MethodInfoIndex.makeKeyFromPathAndRegion(elementPath,
					new OffsetBasedRegion(method.getStartOffset(), method.getEndOffset()));

			mappings.put(getFeatureFor(featurePath, method), methodId);
		}

		return mappings;
	}

	/**
	 * The object name is taken from the parsed path and serves as the prefix for removing that
	 * object's mappings.
	 */
	private static String pathToObject(String uniformPath) throws SolmeRioException {
		return new ParsedAbapElementPath(uniformPath).getElementName()
				.getObjectName();
	}

	private static ScovIdFeature getFeatureFor(String path, ShallowEntity method) throws SolmeRioException {
		ParsedAbapElementPath abapPath = new ParsedAbapElementPath(path);
		// The SCOV name comes from the including file's path, not from the file that holds the
		// method.
		String scovObjectName = AbapUtils.formatNameForSCOV(abapPath);
		return ScovIdFeature.createFrom(scovObjectName, method);
	}

	/**
	 * Only method implementations with a body are mapped. Declarations and methods without child
	 * entities yield no SCOV id.
	 */
	private static boolean isNonEmptyMethod(ShallowEntity element) {
		return element.getType()
				.equals(EShallowEntityType.METHOD) && !"method declaration".equals(element.getSubtype())
				&& element.hasChildren();
	}

	private static List<String> onlyAbapPaths(List<String> uniformPaths) {
		// The language is decided from the path alone, so the file content is not read here.
		return CollectionUtils.filter(uniformPaths, path -> ELanguage.fromPath(path) == ELanguage.ABAP);
	}
}
