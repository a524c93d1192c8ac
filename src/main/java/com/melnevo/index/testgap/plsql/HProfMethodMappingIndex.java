package com.melnevo.index.testgap.plsql;

import com.melnevo.index.testgap.MethodInfoIndex;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Index from the PL/SQL methods as the hierarchical profiler (HProf) names them (<code>UNIT#METHOD</code>, upper
 * case) to the method IDs of the test gap analysis.
 */
@AIndex(name = HProfMethodMappingIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class HProfMethodMappingIndex extends StringIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "hprof-method-mappings";

	/** Constructor. */
	public HProfMethodMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the method of the unit. */
	public static String createKey(String unitName, String methodName) {
		return unitName.toUpperCase() + '#' + methodName.toUpperCase();
	}

	/**
	 * Removes the mappings of the unit's methods that lie in the file, keeping those of the unit's other files (e.g.
	 * the body of a package whose specification is in another file).
	 */
	public void removeMappingsOfFile(String unitName, String uniformPath) throws StorageException {
		for (Pair<String, String> mapping : getEntriesStartingWith(createKey(unitName, ""))) {
			if (MethodInfoIndex.getUniformPath(mapping.getSecond()).equals(uniformPath)) {
				removeValue(mapping.getFirst());
			}
		}
	}
}
