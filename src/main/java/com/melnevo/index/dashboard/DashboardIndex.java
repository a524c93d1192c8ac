/*
 * Declares the global index named "dashboards", whose values are DashboardDescriptor objects; its
 * annotation marks the stored data as compressed, historized and backed up, while all reading and
 * writing is inherited from the base class, which only needs the store.
 */
package com.melnevo.index.dashboard;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Dashboard index. */
@AIndex(name = DashboardIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.HISTORIZED,
		EStorageOption.BACKUP
})
public class DashboardIndex extends SerializationBasedValueIndexBase<DashboardDescriptor> implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "dashboards";

	/** Constructor. */
	public DashboardIndex(IStore store) {
		super(store);
	}
}
