package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Extended resource types of elements (e.g. Simulink models) by uniform path,
 * for elements whose type is not given by their language alone.
 */
@AIndex(name = "ext-resource-type", options = { EStorageOption.BRANCHED })
public class ExtendedResourceTypeIndex extends StringIndex implements IProjectIndex {

	/** Constructor. */
	public ExtendedResourceTypeIndex(IStore store) {
		super(store);
	}
}
