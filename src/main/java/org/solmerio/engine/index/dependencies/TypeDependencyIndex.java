/*
 * Declares a persisted project index that maps each file key to a serialized list of
 * TypeDependencies, one element per depending type, registered as "type-dependencies" with
 * compressed and branched storage.
 */
package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The type dependencies of the types declared in each file, by uniform path. */
@AIndex(name = "type-dependencies", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TypeDependencyIndex extends SerializationBasedValueIndexBase<ArrayList<TypeDependencies>>
		implements IProjectIndex {

	/** Constructor. */
	public TypeDependencyIndex(IStore store) {
		// All storage work is inherited; the report builder reads these entries back through
		// getAllEntries and walks each list.
		super(store);
	}
}
