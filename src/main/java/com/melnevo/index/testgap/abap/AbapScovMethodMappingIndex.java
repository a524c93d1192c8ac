package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodLocation;

import eu.galriro.solmerio.engine.testgap.analysis.feature.UniqueSingleKeyFeatureBase;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Index for mapping from SCOV IDs to method IDs. */
@AIndex(name = AbapScovMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class AbapScovMethodMappingIndex extends StringIndex implements IProjectIndex {

	/** Name for index in schema. */
	public static final String INDEX_NAME = "abap-method-mappings";

	/** Constructor. */
	public AbapScovMethodMappingIndex(IStore store) {
		super(store);
	}

	/** Adds mappings, replacing any pre-existing ones. */
	public void putMappings(Map<ScovIdFeature, String> mappings) throws StorageException {
		PairList<String, String> keyValues = new PairList<>();
		// Keys are the features' string form; existing values under the same keys are overwritten.
		mappings.forEach((feature, id) -> keyValues.add(feature.toString(), id));

		setValues(keyValues);
	}

	/**
	 * Returns the locations of the methods the given features map to, in the order of the features (an empty set for
	 * a feature without mapping).
	 */
	public List<Set<MethodLocation>> getMappings(List<String> features) throws StorageException {
		List<Set<MethodLocation>> mappings = new ArrayList<>();
		for (String methodId : getValues(features)) {
			if (methodId == null) {
				mappings.add(Collections.emptySet());
			} else {
				mappings.add(Collections.singleton(MethodLocation.fromIndexKey(methodId)));
			}
		}
		return mappings;
	}

	/** Removes all mappings for the given keys. */
	public void removeMappings(Set<ScovIdFeature> features) throws StorageException {
		removeValues(CollectionUtils.map(features, UniqueSingleKeyFeatureBase::toString));
	}

	/**
	 * Removes all mappings that SCOV could output for the given ABAP object
	 * (such as a program).
	 */
	public void removeMappingsByObjectName(String objectName) throws StorageException {
		// The '#' separator keeps removal of ZPROG from also matching keys that begin with ZPROG2.
		String prefix = objectName.toUpperCase() + '#';
		store.removeByPrefix(StringUtils.stringToBytes(prefix));
	}
}
