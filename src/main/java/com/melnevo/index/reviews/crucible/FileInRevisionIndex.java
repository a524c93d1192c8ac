package com.melnevo.index.reviews.crucible;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores a set of path#revision keys per file/version. This can be used to query all reviews which contain the
 * file/version.
 */
@AIndex(name = FileInRevisionIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class FileInRevisionIndex extends SerializationBasedValueIndexBase<HashSet<String>> implements IProjectIndex {
	/** Name of the {@link AIndex} */
	public static final String INDEX_NAME = "filesInRevisions";

	/**
	 * Constructor
	 */
	public FileInRevisionIndex(IStore store) {
		// Values are serialized HashSets of strings in the path#revision form built by
		// FileInRevision.getKey.
		super(store);
	}
}
