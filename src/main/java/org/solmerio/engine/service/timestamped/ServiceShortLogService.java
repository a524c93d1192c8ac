/*
 * Builds the index wrapper from which the inherited short log service reads service log entries,
 * for one project or merged across all projects. getIndex passes this service's root storage
 * provider to the static createIndexWrapper, which any caller holding a provider can call
 * directly. Both paths yield a LogIndexesWrapper with the requested minimum level. A level other
 * than INFO, WARN or ERROR therefore fails when that wrapper is constructed.
 */
package org.solmerio.engine.service.timestamped;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.service.shared.data.ShortServiceLog;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that provides access to the short service log.
 */
@ASolmeRioService(id = "service-short-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short service log.")
public class ServiceShortLogService
		extends ShortLogServiceBase<ShortServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected ILogIndexWrapper<? extends ShortServiceLog, ? extends DetailedServiceLog> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		return createIndexWrapper(getServiceInfo()
				.getRootStorageSystemProvider(), minLogLevel, project);
	}

	/**
	 * Create and return the index wrapper for the given project, or for all
	 * projects if no project is given.
	 */
	public static ILogIndexWrapper<? extends ShortServiceLog, ? extends DetailedServiceLog> createIndexWrapper(
			IStorageSystemProvider storageSystemProvider, ELogLevel minLogLevel,
			String project) throws StorageException {
		// A non-empty project picks a single index, and the empty name takes the all-projects path
		// below.
		if (!StringUtils.isEmpty(project)) {

			LogIndexBase<ShortServiceLog, DetailedServiceLog> logIndex;
			// The literal maintenance name reads the global service log index instead of a project
			// index.
			if ("##maintenance##".equals(project)) {
				logIndex = LogServiceUtils
						.getGlobalServiceLogIndex(storageSystemProvider);
			} else {
				logIndex = LogServiceUtils.getProjectServiceLogIndex(
						storageSystemProvider, project);
			}

			// The single index is wrapped in a one-element list, so the same wrapper type and its
			// level filtering serve both paths.
			return new LogIndexesWrapper<>(Arrays.asList(logIndex), minLogLevel);
		}

		// Without a project, every service log index returned for the provider is merged, and the
		// wrapper's queries return the entries sorted across all of them.
		List<LogIndexBase<ShortServiceLog, DetailedServiceLog>> logIndexes = LogServiceUtils
				.getAllServiceLogIndexes(storageSystemProvider);

		return new LogIndexesWrapper<>(logIndexes, minLogLevel);
	}
}
