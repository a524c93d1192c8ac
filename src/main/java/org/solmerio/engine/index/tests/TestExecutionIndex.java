/*
 * Declares the project index named "test-executions", which holds TestExecutionWithPartition
 * values with compressed, branched storage as set by its annotation; all reading and writing is
 * inherited from SerializationBasedValueIndexBase.
 */
package org.solmerio.engine.index.tests;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the test executions.
 */
@AIndex(name = TestExecutionIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestExecutionIndex extends
		SerializationBasedValueIndexBase<TestExecutionWithPartition> implements
		IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "test-executions";

	/** Constructor. */
	public TestExecutionIndex(IStore store) {
		// The store goes straight to the base class; this class adds no state or setup of its own.
		super(store);
	}

}
