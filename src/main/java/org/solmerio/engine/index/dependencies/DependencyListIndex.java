package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * File dependencies: the uniform paths each file depends on (or, for the inverse
 * index, the files depending on it), by uniform path.
 */
@AIndex(name = "dependencies", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class DependencyListIndex extends DependencyIndexBase implements IProjectIndex {

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		super(store);
	}

	/** Returns the paths of the entry of the given path, or an empty list if it has none (e.g. a directory). */
	@Override
	public ArrayList<String> getValue(String uniformPath) throws StorageException {
		ArrayList<String> value = super.getValue(uniformPath);
		if (value == null) {
			return new ArrayList<>();
		}
		return value;
	}
}
