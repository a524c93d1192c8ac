package com.melnevo.service.testgap.index;

import org.solmerio.engine.persistence.store.StorageException;

/** Reads the methods of a test gap analysis with their change and test times. */
public interface ITgaDataRetriever {

	/** Returns the methods. */
	UnassessedTestGapData fetchData() throws StorageException;
}
