package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The content of the elements of a project that are not text in a known language
 * (e.g. Simulink models), as bytes by uniform path.
 */
@AIndex(name = "binary-content", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BinaryElementIndex extends SerializationBasedValueIndexBase<byte[]> implements IProjectIndex {

	/** Constructor. */
	public BinaryElementIndex(IStore store) {
		super(store);
	}
}
