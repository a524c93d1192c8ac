/*
 * Declares the persistent index of clone class records, named "clone-classes" and stored branched
 * and compressed. Reading and writing CloneClassInfo values comes from the serialization-based
 * value index base.
 */
package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for storing the clone classes.
 */
@AIndex(name = CloneClassIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CloneClassIndex extends
		SerializationBasedValueIndexBase<CloneClassInfo> implements IProjectIndex {

	/** The identifying name of the index for programmatic access. */
	public static final String INDEX_NAME = "clone-classes";

	/** Constructor. */
	public CloneClassIndex(IStore store) {
		// The base class performs all storage work with this store.
		super(store);
	}
}
