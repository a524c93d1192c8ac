/*
 * Handles requests on a short log index, and every request first needs view-system-status
 * permission. The request's minimum log level and project are then parsed into fields, which the
 * no-argument getIndex passes to the subclass's getIndex(level, project). A DELETE also needs
 * administrative access and clears the index; every other method goes on to the timestamped index
 * query base. The fields keep the last request's values, so they must be set before any getIndex
 * call for the same request.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides log service access to a short log index. It supports filtering by
 * log level and, optionally, by project.
 * 
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = "project", description = "The project to retrieve the log entries for. May be empty or 'All Projects' to retrieve all projects.", required = false) })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string success", description = "Deletes all entries in log index.")
public abstract class ShortLogServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase>
		extends TimestampedIndexQueryServiceBase<SHORT_LOG_ENTRY> {

	/** Min log level of entries in this log */
	protected ELogLevel minLogLevel = ELogLevel.INFO;

	/** Project to filter out entities on */
	private String project = null;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		checkPreconditionsAndPermissions(query);

		// Set before either branch, so any getIndex call made for this request uses its values
		// rather than ones left over from an earlier request.
		minLogLevel = LogServiceUtils.getMinLogLevel(query);
		project = LogServiceUtils.getProject(query);

		if (query.getMethod() == EHttpMethod.DELETE) {
			// A delete faces two checks: view permission first, then administrative access. If
			// either check fails, nothing is deleted.
			getPermissions().checkAccessAdministrativeServices();
			getIndex().deleteAllEntries();
			return SUCCESS;
		}

		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query)
			throws UnauthorizedException {
		getPermissions().checkViewSystemStatus();
	}

	@Override
	protected FilteredLogIndexWrapperBase<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex()
			throws StorageException {
		// Delegates with the current field values. Before process has run, these are INFO and
		// null.
		return getIndex(minLogLevel, project);
	}

	/**
	 * Gets access to the index.
	 */
	protected abstract FilteredLogIndexWrapperBase<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException;
}
