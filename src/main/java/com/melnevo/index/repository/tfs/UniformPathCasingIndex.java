package com.melnevo.index.repository.tfs;

import java.util.Locale;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of the casing under which each path was first seen in a case-insensitive repository (TFS), so that a path
 * reported in another casing later maps to the same uniform path. Keys are the lower-cased paths.
 */
public class UniformPathCasingIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** Constructor. */
	public UniformPathCasingIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the known casing of the given path, or the path itself if it is unknown. The casing is the same for
	 * every kind of change, so a path renamed only in case keeps its uniform path.
	 */
	public String getCasedPath(String path, ERepositoryChangeType changeType) throws RepositoryException {
		String casedPath;
		try {
			casedPath = getValue(path.toLowerCase(Locale.ROOT));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
		if (casedPath == null) {
			return path;
		}
		return casedPath;
	}

	/** Records the casing of the given path, unless one is already known. */
	public void addPath(String path) throws StorageException {
		String key = path.toLowerCase(Locale.ROOT);
		if (getValue(key) == null) {
			setValue(key, path);
		}
	}
}
