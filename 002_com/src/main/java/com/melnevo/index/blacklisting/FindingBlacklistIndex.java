/*
 * Holds FindingBlacklistInfo values in a value index whose last-change tracking comes entirely
 * from its base class; INDEX_NAME gives this index's name.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

public class FindingBlacklistIndex extends LastChangeTrackingValueIndexBase<FindingBlacklistInfo> {

	/** The name of this index. */
	public static final String INDEX_NAME = "finding-blacklist";

	/** Constructor. */
	public FindingBlacklistIndex(IStore store) {
		super(store);
	}
}
