/*
 * Holds one ContainerInfo per directory path, stored with the COMPRESSED and BRANCHED options;
 * ContainerIndexSynchronizer reads it, changes the directories' children and writes them back,
 * with the root directory under the empty path.
 */
package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The directories (containers) of a project with their children, by uniform path. */
@AIndex(name = "dir", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ContainerIndex extends SerializationBasedValueIndexBase<ContainerInfo> implements IProjectIndex {

	/** Constructor. */
	public ContainerIndex(IStore store) {
		// The class adds no behaviour of its own, so every read and write goes through the
		// serialization-based base class on this store.
		super(store);
	}
}
