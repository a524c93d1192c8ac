package com.melnevo.index.code_ownership;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The {@link CodeOwnershipIndex} maps the path of each file to its {@link CodeOwnershipData}.
 */
@AIndex(name = CodeOwnershipIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CodeOwnershipIndex extends SerializationBasedValueIndexBase<CodeOwnershipData> implements IProjectIndex {

	/** The name of the ownership index in the index group. */
	public static final String INDEX_NAME = "code-ownership";

	/** Constructor. */
	public CodeOwnershipIndex(IStore store) {
		// Adds no behaviour of its own; it only fixes the value type to CodeOwnershipData, keyed
		// by file path.
		super(store);
	}
}
