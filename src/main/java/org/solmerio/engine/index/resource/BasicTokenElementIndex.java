package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The text elements of a project as read from the repository, before scanning,
 * by uniform path.
 */
@AIndex(name = "basic-token-elements", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BasicTokenElementIndex extends SerializationBasedValueIndexBase<BasicTokenElementInfo>
		implements IProjectIndex {

	/** Constructor. */
	public BasicTokenElementIndex(IStore store) {
		super(store);
	}
}
