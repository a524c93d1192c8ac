package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ShortServiceLog;

/**
 * Index for storing the log of service calls: a short entry per call and the
 * recorded messages of calls with warnings or errors.
 */
@AIndex(name = ServiceLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "service-log";

	/** Constructor */
	public ServiceLogIndex(IStore store) {
		super(store);
	}
}
