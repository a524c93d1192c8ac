package com.melnevo.index.dataflow.taintpropagation.methodindex;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The methods of the project: method identifier (uniform path#method name) to the lower case method name, by which
 * the MethodCallIndexSynchronizer resolves calls.
 */
@AIndex(name = "methods", options = { EStorageOption.BRANCHED })
public class MethodIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** Constructor. */
	public MethodIndex(IStore store) {
		super(store);
	}
}
