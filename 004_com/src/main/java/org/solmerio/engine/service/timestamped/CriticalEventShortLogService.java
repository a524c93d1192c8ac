/*
 * Serves the short critical-event log over the global critical-event log index. The index is
 * wrapped so the short-log base can query it with the request's minimum level and project. A new
 * wrapper is built on each getIndex call from the level and project that the base parsed from the
 * query.
 */
package org.solmerio.engine.service.timestamped;

import java.util.function.Predicate;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ShortCriticalEventLog;
import org.solmerio.engine.service.shared.data.ShortServiceLog;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * Service for getting the short log related to critical events.
 */
@ASolmeRioService(id = "critical-event-log", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event service log.")
public class CriticalEventShortLogService
		extends ShortLogServiceBase<ShortServiceLog> {

	@Override
	protected FilteredLogIndexWrapperBase<? extends ShortCriticalEventLog, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		CriticalEventLogIndex logIndex = openGlobalIndex(
				CriticalEventLogIndex.class, null);
		return new FilteredLogIndexWrapperBase<ShortCriticalEventLog, DetailedServiceLog>(
				logIndex, minLogLevel, project) {

			@Override
			public Predicate<ShortCriticalEventLog> getFilterPredicate() {
				// Every entry passes this predicate, so for this log the project in the query does
				// not narrow entries here, unlike the service log's project predicate.
				return PredicateUtils.createAlwaysTruePredicate();
			}
		};
	}

}
