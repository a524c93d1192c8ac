package com.melnevo.index.testgap.abap;

import eu.galriro.solmerio.engine.testgap.analysis.feature.UniqueSingleKeyFeatureBase;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Index for mapping from SCOV IDs to method IDs. */
public class AbapScovMethodMappingIndex extends StringIndex {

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
