package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for derived findings.
 */
public class DerivedFindingsIndex extends FindingsIndexBase {

	/** The index name */
	public static final String INDEX_NAME = "derived-findings";

	/** Constructor */
	public DerivedFindingsIndex(IStore store) {
		// All behaviour comes from the base class; only the index name differs from the plain
		// findings index.
		super(store);
	}

}
