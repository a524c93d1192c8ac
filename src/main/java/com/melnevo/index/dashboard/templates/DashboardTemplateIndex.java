/*
 * Global index of dashboard template descriptors keyed by qualified name, stored as serialized
 * values under "dashboard-templates" with the compressed and backup storage options.
 */
package com.melnevo.index.dashboard.templates;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the dashboard templates, keyed by their qualified name. */
@AIndex(name = DashboardTemplateIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardTemplateIndex extends SerializationBasedValueIndexBase<DashboardTemplateDescriptor>
		implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "dashboard-templates";

	/** Constructor. */
	public DashboardTemplateIndex(IStore store) {
		// Serializing and storing the descriptors in the given store is left to the base class.
		super(store);
	}
}
