package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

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
}
