package org.solmerio.engine.index.repository.history.match.name;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps file names to the uniform paths of the elements with that name, to find the elements an
 * element may have been moved from or to.
 */
@AIndex(name = PathByNameIndex.INDEX_NAME)
public class PathByNameIndex extends SerializationBasedValueIndexBase<HashSet<String>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "paths-by-name";

	/** Constructor. */
	public PathByNameIndex(IStore store) {
		super(store);
	}

	/** Returns the file name (last segment) of the given uniform path. */
	public static String getName(String uniformPath) {
		return uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
	}

	/** Returns the uniform paths of the elements with the given file name. */
	public Set<String> getPaths(String name) throws StorageException {
		HashSet<String> paths = getValue(name);
		if (paths == null) {
			return new HashSet<>();
		}
		return paths;
	}

	/** Adds or removes the given uniform path under its file name. */
	public void updatePath(String uniformPath, boolean exists) throws StorageException {
		String name = getName(uniformPath);
		HashSet<String> paths = new HashSet<>(getPaths(name));
		boolean changed = exists ? paths.add(uniformPath) : paths.remove(uniformPath);
		if (!changed) {
			return;
		}
		if (paths.isEmpty()) {
			removeValue(name);
		} else {
			setValue(name, paths);
		}
	}
}
