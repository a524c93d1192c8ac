package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Method identifiers mapped to the identifiers of other methods. The configuration creates two instances:
 * "method-calls" (a method to the methods it calls) and "inverse-method-calls" (a method to its callers).
 */
@AIndex(name = "method-calls", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodCallIndex extends SerializationBasedValueIndexBase<ArrayList<String>> implements IProjectIndex {

	/** Constructor. */
	public MethodCallIndex(IStore store) {
		super(store);
	}

	/** Returns for each of the given method identifiers the methods it maps to (an empty list if none). */
	public List<List<String>> getCalledMethods(List<String> methodIdentifiers) throws StorageException {
		return getValues(methodIdentifiers).stream().map(called -> called == null ? new ArrayList<String>() : called)
				.collect(Collectors.toList());
	}
}
