package com.melnevo.index.search.store;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The code search index using Lucene and {@link StoreDirectory} as back storage.
 */
@AIndex(name = CodeSearchIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class CodeSearchIndex extends IndexBase implements IProjectIndex {

	/** Name of the Code Search index. */
	public static final String INDEX_NAME = "code-search";

	/** Constructor. */
	public CodeSearchIndex(IStore store) {
		super(store);
	}

	/** Creates a new Lucene {@link StoreDirectory} to access an index. */
	public StoreDirectory createLuceneDirectory() throws StorageException {
		// Each call builds a separate directory that reloads the file list from the store, so
		// changes that one instance has not persisted are invisible to another.
		return new StoreDirectory(store);
	}

}
