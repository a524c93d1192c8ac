package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for findings.
 */
public class FindingsIndex extends FindingsIndexBase {

	/** The index name */
	public static final String INDEX_NAME = "findings";

	/** Constructor */
	public FindingsIndex(IStore store) {
		// All behaviour comes from the base class; only the index name differs from the derived
		// findings index.
		super(store);
	}
}
