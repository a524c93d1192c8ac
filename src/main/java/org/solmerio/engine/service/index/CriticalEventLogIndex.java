/*
 * Declares a compressed global index named "critical-event-log" that holds short critical event
 * logs together with detailed service logs. All storage behaviour comes from LogIndexBase.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for storing logs that relate to critical events.
 */
@AIndex(name = CriticalEventLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CriticalEventLogIndex
		extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>
		implements IGlobalIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "critical-event-log";

	/** Constructor */
	public CriticalEventLogIndex(IStore store) {
		// The store is handed to the log index base, which does all reading and writing.
		super(store);
	}

}
