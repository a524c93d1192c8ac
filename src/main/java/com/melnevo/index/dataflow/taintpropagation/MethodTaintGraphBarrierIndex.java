package com.melnevo.index.dataflow.taintpropagation;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Separates the two phases of the taint analysis: the MethodTaintGraphGenerationAnalysisRunner modifies it after
 * writing the method taint graphs of a commit, and its delta starts the TaintAnalysisRunner, which then reads the
 * complete graphs.
 */
@AIndex(name = "method-taint-graph-barrier", options = { EStorageOption.BRANCHED })
public class MethodTaintGraphBarrierIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	/** The key of the one entry. */
	private static final String LAST_COMMIT_KEY = "last-commit";

	/** Constructor. */
	public MethodTaintGraphBarrierIndex(IStore store) {
		super(store);
	}

	/** Marks the method taint graphs of the given commit as written. */
	public void modifyIndex(CommitDescriptor commit) throws StorageException {
		setValue(LAST_COMMIT_KEY, commit);
	}
}
