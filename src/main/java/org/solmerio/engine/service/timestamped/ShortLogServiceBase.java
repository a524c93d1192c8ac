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
 * Base class for the short log service.
 * 
 * Provides the delete service, via the {@link #getIndex(ELogLevel, String)} method.
 *
 * @param <SHORT_LOG_ENTRY>
 *          type of log entries.
 */
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "project", description = "The project to retrieve the log entries for. May be empty or 'All Projects' to retrieve all projects.", required = false) })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string success", description = "Deletes all entries in log index.")
public abstract class ShortLogServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase>
		extends TimestampedIndexQueryServiceBase<SHORT_LOG_ENTRY> {

	/**
	 * The log level that indicates how detailed the returned logs are.
	 * Set for each processed query.
	 */
	protected ELogLevel minLogLevel = ELogLevel.INFO; 
	
	/**
	 * Project to query. Empty or null for all projects.
	 */
	private String project = null;

	/**
	 * If the user selected a DELETE request the log index for the selection
	 * will be cleared.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public final HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {

		checkPreconditionsAndPermissions(query);

		minLogLevel = LogServiceUtils.getMinLogLevel(query);
		project = LogServiceUtils.getProject(query);

		if (query.getMethod() == EHttpMethod.DELETE) {
			getPermissions().checkAccessAdministrativeServices();
			ILogIndexWrapper<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> index = getIndex(
					minLogLevel, project);
			index.deleteAllEntries();

			return SUCCESS;
		} else {
			return super.process(query);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query)
			throws UnauthorizedException {

		getPermissions().checkViewSystemStatus();
	}

	/** {@inheritDoc} */
	@Override
	protected ILogIndexWrapper<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex()
			throws StorageException {
		return getIndex(minLogLevel, project);
	}

	/**
	 * Get the index wrapper, which corresponds to the configuration entered by
	 * the user.
	 * 
	 * @param minLogLevel
	 *            Is the minimum {@link ELogLevel} requested by the user.
	 * @param project
	 *            The requested project. Can be null, empty, or '##maintenance##'
	 * @return The requested index wrapper.
	 */
	protected abstract ILogIndexWrapper<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException;
}
