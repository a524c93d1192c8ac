/*
 * Keeps the ABAP include relations in sync with a content delta. process first handles deleted
 * paths, reading them from the previous content index because the current one no longer holds
 * them, and drops all their relations. It then handles added or changed ABAP files. For each one
 * it collects the names of INCLUDE statements from the parse tree, resolves each name to a file
 * path through the path lookup index, and replaces the file's stored outbound relations with the
 * resolved set. The framework must call setContentStoreAndDelta before process, since process uses
 * all three values it sets.
 */
package com.melnevo.index.testgap.abap;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Updates the ABAP include index when source code has changed.
 */
@ASolmeRioProcessor(description = "Updates the ABAP include index when source code has changed.")
public class AbapIncludeSynchronizer extends SolmeRioProcessorBase {

	private TokenElementIndex oldContentIndex;
	private TokenElementIndex contentIndex;
	private KeyDelta contentDelta;

	/** Index containing include relations. */
	@ASolmeRioFieldParameter(parameter = "abap-includes", attribute = "rw-index", description = "Index containing include relations.")
	public AbapIncludeIndex includeIndex;

	/** Index for path lookups. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index", description = "Index for path lookups.")
	public PathLookupIndex lookupIndex;

	/** Index containing element content. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "Index containing element content.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous content index.") TokenElementIndex oldIndex,
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") TokenElementIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		oldContentIndex = oldIndex;
		contentIndex = newIndex;
		contentDelta = delta;
	}

	@Override
	public Void process() throws SolmeRioException {
		for (String path : contentDelta.getDeletedKeysAsStrings()) {
			// Deleted paths are looked up in the previous index, because the current content index
			// has no entry for them.
			TokenElementInfo element = oldContentIndex.getValue(path);
			// Non-ABAP files are skipped here and never get include relations.
			if (element.getLanguage() == ELanguage.ABAP) {
				includeIndex.removeIncludes(path);
			}
		}

		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			TokenElementInfo element = contentIndex.getValue(path);
			if (element.getLanguage() == ELanguage.ABAP) {
				updateIncludes(element);
			}
		}

		return null;
	}

	private void updateIncludes(TokenElementInfo element) throws SolmeRioException {

		List<String> includes = new ArrayList<>();
		// The traversal only collects names. addInclude returns false for an entity once it has
		// recorded that entity's include, and true otherwise.
		ShallowEntity.traverse(element.getShallowEntities(), e -> addInclude(e, includes));

		Set<String> targets = new HashSet<>();
		for (String name : includes) {
			// Names that cannot be resolved are dropped. If none resolve, the empty target set
			// makes storeIncludes remove the file's outbound relations.
			name = AbapCoreUtils.formatAbapIdentifier(name);
			String path = lookupObject(name);
			if (path != null) {
				targets.add(path);
			}
		}

		includeIndex.storeIncludes(element.getUniformPath(), targets);
	}

	/**
	 * When the second token has one of these types, the statement includes a structure or type,
	 * not another source object, so it is ignored.
	 */
	private static final Set<ETokenType> FILTER_TOKEN_TYPES = EnumSet.of(ETokenType.STRUCTURE, ETokenType.TYPE);

	private static boolean addInclude(ShallowEntity entity, List<String> includes) {
		if (entity.getType() != EShallowEntityType.STATEMENT || !entity.getSubtype().equals("include")) {
			return true;
		}

		List<IToken> tokens = entity.ownStartTokens();
		// With fewer than two tokens there is no name to read, so the statement is skipped.
		if (tokens.size() < 2 || FILTER_TOKEN_TYPES.contains(tokens.get(1).getType())) {
			return true;
		}

		// The second token is the included name, upper-cased so it can be formatted and looked up
		// the same way regardless of source casing.
		includes.add(tokens.get(1).getText().toUpperCase());
		return false;
	}

	private String lookupObject(String name) throws StorageException {

		// The lookup yields an optional pair whose second element is the list of matching paths,
		// and an empty list when nothing matches.
		List<String> paths = lookupIndex.lookupPath(name + ".abap").map(match -> match.getSecond())
				.orElseGet(ArrayList::new);

		// The suffix fallback runs only when the exact lookup found nothing and the name matches
		// the generated-program pattern.
		if (paths.isEmpty() && AbapCoreUtils.GENERATED_BW_PROGRAM_NAME.matcher(name).matches()) {
			// Fall back to a suffix lookup for generated BW program names.
			paths = lookupIndex.lookupSingleSuffix(name + ").abap");
		}

		if (paths.isEmpty()) {
			return null;
		}

		// Several matches are logged but not treated as fatal, and one of them is still returned.
		if (paths.size() > 1) {
			getLogger().error("Found multiple paths for object '" + name
					+ "', although ABAP object names should be unique: " + paths.toString()
					+ ". File layout seems corrupted. Please issue a support request.");
		}

		return CollectionUtils.getAny(paths);
	}
}
