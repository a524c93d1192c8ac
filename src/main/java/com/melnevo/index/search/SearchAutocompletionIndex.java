package com.melnevo.index.search;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.lucene.search.suggest.jaspell.JaspellLookup;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.ChunkValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index for keeping suggestions for autocompletion in the search. Allows to
 * distinguish different types of suggestions.
 */
@AIndex(name = SearchAutocompletionIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class SearchAutocompletionIndex extends ChunkValueIndexBase<JaspellLookup> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "search-autocompletion";

	/** Key for the autocompletion of search terms. */
	public static final String SEARCH_TERM_SUGGESTIONS = "search-term";

	/** Key for the autocompletion of file searches. */
	public static final String FILE_SUGGESTIONS = "file";

	/** Key for the autocompletion of commit messages. */
	public static final String COMMIT_MESSAGE_SUGGESTIONS = "commit-message";

	/**
	 * Constructor.
	 */
	public SearchAutocompletionIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public JaspellLookup getValue(String key) throws StorageException {
		// Never returns null. A missing key yields an empty lookup, so callers can query without a
		// check.
		JaspellLookup value = super.getValue(key);
		if (value == null) {
			value = new JaspellLookup();
		}
		return value;
	}

	/** {@inheritDoc} */
	@Override
	protected JaspellLookup readValueFromStream(InputStream in) throws StorageException {
		JaspellLookup lookup = new JaspellLookup();
		try {
			// An empty stored value is read as an empty lookup instead of being passed to load().
			if (in.available() == 0) {
				return new JaspellLookup();
			}
			lookup.load(in);
			return lookup;
		} catch (IOException e) {
			throw new StorageException("Lookup could not be loaded!", e);
		}
	}

	@Override
	protected void writeValueToStream(OutputStream out, JaspellLookup value) throws StorageException {
		try {
			// I/O failures surface as StorageException, as on the read path.
			value.store(out);
		} catch (IOException e) {
			throw new StorageException("Lookup could not be saved!", e);
		}
	}
}
