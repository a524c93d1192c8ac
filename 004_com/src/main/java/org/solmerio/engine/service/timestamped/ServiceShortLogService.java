/*
 * Serves the short service log over the global service log index. Each getIndex call wraps the
 * index with the minimum level and project that the short-log base read from the query. The
 * wrapper's predicate then narrows entries by that project.
 */
package org.solmerio.engine.service.timestamped;

import java.util.function.Predicate;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.shared.data.ShortServiceLog;

/**
 * This class is the service interface to the service log index.
 * 
 */
@ASolmeRioService(id = "service-short-log", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short service log.")
public class ServiceShortLogService extends ShortLogServiceBase<ShortServiceLog> {

	@Override
	protected FilteredLogIndexWrapperBase<? extends ShortServiceLog, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		ServiceLogIndex logIndex = openGlobalIndex(ServiceLogIndex.class, null);
		return new FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog>(logIndex, minLogLevel,
				project) {

			@Override
			public Predicate<ShortServiceLog> getFilterPredicate() {
				// Reads the wrapper's own project field, which is the value passed to its
				// constructor for this request. A null project from the query reaches
				// LogServiceUtils unchanged.
				return LogServiceUtils.getServiceLogProjectFilterPredicate(this.project);
			}

		};
	}

}
