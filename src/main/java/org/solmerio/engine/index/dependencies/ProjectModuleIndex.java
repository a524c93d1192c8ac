/*
 * Declares a persisted project index that holds one serialized ProjectModule per key, registered
 * as "project-modules" with compressed and branched storage.
 */
package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The modules of a project by name. */
@AIndex(name = "project-modules", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ProjectModuleIndex extends SerializationBasedValueIndexBase<ProjectModule> implements IProjectIndex {

	/** Constructor. */
	public ProjectModuleIndex(IStore store) {
		// The store goes to the base class, which does all reading and writing; this class keeps
		// no state.
		super(store);
	}
}
