package org.solmerio.engine.index.repository;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that stores the timestamps of all commit that contain one single
 * directory.
 */
public class DirectoryTimestampsIndex extends SerializationBasedValueIndexBase<ArrayList<String>> {

	/** Index name. */
	public static final String INDEX_NAME = "directory-timestamps";

	/** Constructor. */
	public DirectoryTimestampsIndex(IStore store) {
		// The store is handed to the base class, which keeps lists of strings as serialized
		// values.
		super(store);
	}
}
