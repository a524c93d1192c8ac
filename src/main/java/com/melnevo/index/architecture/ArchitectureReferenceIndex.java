package com.melnevo.index.architecture;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the architecture files of the project, each with the timestamp of the commit that last changed it. */
@AIndex(name = ArchitectureReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ArchitectureReferenceIndex extends SerializationBasedValueIndexBase<Long> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "architecture-references";

	/** Constructor. */
	public ArchitectureReferenceIndex(IStore store) {
		super(store);
	}
}
