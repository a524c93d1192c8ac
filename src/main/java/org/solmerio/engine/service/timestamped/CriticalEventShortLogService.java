/*
 * Builds the index wrapper through which the inherited short log service reads critical event
 * entries, either for one project or across all projects. getIndex passes this service's root
 * storage provider to the static createIndexWrapper. Any caller that holds its own provider can
 * use that static method directly. Every path ends in a LogIndexesWrapper, so callers use one
 * interface whether one index or many sit behind it.
 */
package org.solmerio.engine.service.timestamped;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Minimal service log for critical events.
 */
@ASolmeRioService(id = "critical-event-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event service log.")
public class CriticalEventShortLogService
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

		// A non-empty project selects exactly one index, while an empty name skips this block and
		// reads every critical event index.
		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<?, ?> logIndex;
			// The literal maintenance name maps to the global critical event index instead of a
			// project's own index.
			if ("##maintenance##".equals(project)) {
				logIndex = LogServiceUtils
						.getGlobalCriticalEventLogIndex(storageSystemProvider);
			} else {
				logIndex = LogServiceUtils.getProjectCriticalEventLogIndex(
						storageSystemProvider, project);
			}
			// The single index is wrapped in a one-element list, so the same wrapper type applies
			// level filtering and sorting in both cases.
			return new LogIndexesWrapper<>(
					Arrays.asList((LogIndexBase<ShortLogEntryBase, DetailedServiceLog>) logIndex),
					minLogLevel);
		}

		// With no project given, the wrapper merges all critical event log indexes returned for
		// the provider.
		List<LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> logIndexes = LogServiceUtils
				.getAllCriticalEventLogIndexes(storageSystemProvider);

		return new LogIndexesWrapper<>(logIndexes, minLogLevel);
	}

}
