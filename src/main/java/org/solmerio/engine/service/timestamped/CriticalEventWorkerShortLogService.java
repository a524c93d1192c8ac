/*
 * Builds the index wrapper through which the inherited short log service reads critical event
 * worker log entries, for one project or across all projects. getIndex forwards to the static
 * createIndexWrapper with this service's root storage provider, and the static form accepts any
 * provider. Each path hands a list of indexes and the minimum log level to LogIndexesWrapper. That
 * constructor rejects any level other than INFO, WARN and ERROR.
 */
package org.solmerio.engine.service.timestamped;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that provides access to critical event worker logs.
 */
@ASolmeRioService(id = "critical-event-worker-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event worker log.")
public class CriticalEventWorkerShortLogService
		extends ShortLogServiceBase<ShortLogEntryBase> {

	/**
	 * Create and return per-project index wrapper.
	 */
	@Override
	protected ILogIndexWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		return createIndexWrapper(getServiceInfo()
				.getRootStorageSystemProvider(), minLogLevel, project);
	}

	/**
	 * Create and return the index wrapper for the given project, or for all
	 * projects if no project is given.
	 */
	public static ILogIndexWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> createIndexWrapper(
			IStorageSystemProvider storageSystemProvider,
			ELogLevel minLogLevel, String project) throws StorageException {
		// A non-empty project selects a single index, and an empty name falls through to the
		// all-projects case below.
		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<?, ?> logIndex;
			// Whether the name denotes maintenance is decided by Worker.isMaintenance rather than
			// by comparing strings here, and such a name reads the global critical event worker
			// index.
			if (Worker.isMaintenance(project)) {
				logIndex = LogServiceUtils
						.getGlobalCriticalEventWorkerLogIndex(storageSystemProvider);
			} else {
				logIndex = LogServiceUtils
						.getProjectCriticalEventWorkerLogIndex(
								storageSystemProvider, project);
			}
			// The one chosen index is wrapped in a single-element list, so the same merging
			// wrapper serves one index or many.
			return new LogIndexesWrapper<>(
					Arrays.asList((LogIndexBase<ShortLogEntryBase, DetailedWorkerLog>) logIndex),
					minLogLevel);
		}
		// Without a project, the wrapper merges every worker log index this call returns for the
		// provider, and its queries sort the entries across them.
		List<LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> logIndexes = LogServiceUtils
				.getAllWorkerLogIndexes(storageSystemProvider, true);
		return new LogIndexesWrapper<>(logIndexes, minLogLevel);
	}
}
