package com.melnevo.index.audit.analysis.copyrightlicense;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the most critical license named in the copyright comments of each file, keyed by uniform path. */
public class CopyrightLicenseIndex extends SerializationBasedValueIndexBase<LicenseInfoElement>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "license";

	/** Constructor. */
	public CopyrightLicenseIndex(IStore store) {
		super(store);
	}
}
