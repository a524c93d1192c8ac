/*
 * Keeps the HProf method mapping index in step with the content delta. For each deleted PL/SQL
 * file it drops the mappings that point into that file. For each added or changed PL/SQL file it
 * drops them too, then rebuilds them from the file's shallow entities. Each mapping runs from an
 * upper-case unit#method key to the method key built from the file's path and the method's region.
 * process reads the content index and delta that setContentStoreAndDelta stored, so both must be
 * set first.
 */
package com.melnevo.index.testgap.plsql;

import com.melnevo.index.testgap.MethodInfoIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Updates the {@link HProfMethodMappingIndex} when PL/SQL code has changed. The unit of a file is its name without
 * extension; its methods are the method entities with a body.
 */
@ASolmeRioProcessor(description = "Updates the PL/SQL HProf method mapping index when source code has changed.")
public class HProfMethodMappingSynchronizer extends SolmeRioProcessorBase {

	/** The content index. */
	private TokenElementIndex contentIndex;

	/** The changes of the content. */
	private KeyDelta contentDelta;

	/** Index containing method mappings. */
	@ASolmeRioFieldParameter(parameter = HProfMethodMappingIndex.INDEX_NAME, attribute = "rw-index", description = "Index containing method mappings.")
	public HProfMethodMappingIndex mappingIndex;

	/** Index containing element content. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "Index containing element content.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") TokenElementIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		contentIndex = newIndex;
		contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Only mappings whose target lies in the deleted file are removed, so a unit spread over
		// several files keeps the mappings of its other files.
		for (String path : plSqlPaths(contentDelta.getDeletedKeysAsStrings())) {
			mappingIndex.removeMappingsOfFile(getUnitName(path), path);
		}
		for (String path : plSqlPaths(contentDelta.getAddedOrChangedKeysAsStrings())) {
			// Clearing first means methods removed from a changed file leave no mappings behind;
			// the current methods are written afterwards.
			mappingIndex.removeMappingsOfFile(getUnitName(path), path);
			TokenElementInfo element = contentIndex.getValue(path);
			// Without content the file is skipped after logging, so its old mappings stay removed
			// and no new ones are written.
			if (element == null) {
				getLogger().error("Could not retrieve content for '" + path + "'");
				continue;
			}
			PairList<String, String> mappings = new PairList<>();
			// Only method entities with children, meaning a body, are mapped; declarations without
			// a body get no mapping.
			for (ShallowEntity method : ShallowEntityTraversalUtils.selectEntities(element.getShallowEntities(),
					entity -> entity.getType() == EShallowEntityType.METHOD && entity.hasChildren())) {
				// Example: method "run" in "db/pkg.pkb" gets the key "PKG#RUN"; two methods of the
				// same name in one file yield the same key.
				mappings.add(HProfMethodMappingIndex.createKey(getUnitName(path), method.getName()),
						MethodInfoIndex.makeKeyFromPathAndRegion(path,
								new OffsetBasedRegion(method.getStartOffset(), method.getEndOffset())));
			}
			// All mappings of the file are written in one call after the entity walk.
			mappingIndex.setValues(mappings);
		}
		return null;
	}

	/** Returns the name of the unit the file holds: its name without extension. */
	private static String getUnitName(String uniformPath) {
		// Example: "db/pkg.pkb" gives the unit name "pkg".
		return StringUtils.removeLastPart(UniformPathUtils.getElementName(uniformPath), '.');
	}

	/** Returns the paths of PL/SQL files. */
	private static List<String> plSqlPaths(List<String> uniformPaths) {
		// The language is decided from the path alone, so non-PL/SQL files in the delta never
		// touch the index.
		return CollectionUtils.filter(uniformPaths,
				path -> ELanguage.fromPath(path) == ELanguage.PLSQL);
	}
}
