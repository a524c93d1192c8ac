/*
 * Answers a GET request for one detailed log entry, identified by the timestamp in the request
 * target. process checks the view-system-status permission and then branches. A target starting
 * with ERROR_MESSAGES returns only the error and fatal events as plain text, and any other target
 * serializes the whole entry. Both branches get their index from the subclass's getIndex, using
 * the project parameter. Both share getDetailedLogEntry for parsing the timestamp and loading the
 * entry, and getLoggingEvents is the second hook a subclass supplies.
 */
package org.solmerio.engine.service.timestamped;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for accessing detailed log entries from different log indexes.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Detailled log entry or error messages thereof", description = "If the target is suffixed with "
		+ DetailedLogServiceBase.ERROR_MESSAGES
		+ " then the fatal and error messages of the log entry from the given timestamp are returned. "
		+ "Otherwise, the entire detailled log entry is returned.")
public abstract class DetailedLogServiceBase<DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends SolmeRioServiceBase {

	/** Path info target suffix for extracting error/fatal messages */
	public static final String ERROR_MESSAGES = "error-messages/";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		// The permission check comes first, before any target parsing or storage access.
		getPermissions().checkViewSystemStatus();

		// The leading slash is removed so that the prefix test below can match, for example
		// "/error-messages/12345/" becomes "error-messages/12345/".
		String target = StringUtils.stripPrefix(query.getTarget(), "/");

		// A request without a project parameter reaches getIndex as the empty string.
		String projectId = query.getStringParameter("project", "");

		if (target.startsWith(ERROR_MESSAGES)) {
			// The rest of the target after the prefix is the timestamp, so "error-messages/12345/"
			// loads entry 12345.
			return processQueryForErrorMessages(target, projectId);
		}

		return processQueryForFullEntry(query, projectId);
	}

	/**
	 * Processes the query in case target ends with ERROR_MESSAGES.
	 */
	private HttpResult processQueryForErrorMessages(String target,
			String projectId) throws ServiceException, StorageException {

		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex(
				projectId);

		DETAILED_LOG_ENTRY detailedLogEntry = getDetailedLogEntry(index,
				StringUtils.stripPrefix(target, ERROR_MESSAGES));

		// Only events whose level is ERROR or FATAL are kept, each turned into text by its
		// toString, and they are joined with newlines into one text result.
		List<String> errorMessages = CollectionUtils.filterAndMap(
				getLoggingEvents(detailedLogEntry),
				event -> event.getLevel() == ELogLevel.ERROR
						|| event.getLevel() == ELogLevel.FATAL,
				LoggingEventTransport::toString);
		return createTextResult(StringUtils.concat(errorMessages, "\n"));
	}

	/**
	 * Processes the query in case target does not end with ERROR_MESSAGES.
	 */
	private HttpResult processQueryForFullEntry(HttpQuery query,
			String projectId) throws ServiceException, StorageException {
		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex(
				projectId);
		try {
			// The target is passed here without the slash stripping done in process, because
			// getDetailedLogEntry removes the slashes itself.
			DETAILED_LOG_ENTRY logDetails = getDetailedLogEntry(index,
					query.getTarget());
			return serializeObjectToHttp(logDetails, query);
		} catch (NumberFormatException e) {
			// A non-numeric target is reported to the client as not found instead of as a parse
			// failure.
			throw new ServiceNotFoundException(
					"Invalid timestamp provided as parameter!");
		}
	}

	/** Helper method to obtain the detailed log entry. */
	protected DETAILED_LOG_ENTRY getDetailedLogEntry(
			LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index,
			String target) throws StorageException, ServiceNotFoundException {
		// One leading and one trailing slash are stripped before parsing, so "/12345/" and
		// "12345/" both give 12345, and any other non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		long timestamp = Long
				.parseLong(StringUtils.stripSuffix(StringUtils.stripPrefix(target, "/"),"/"));
		// A null from the index becomes a ServiceNotFoundException that names the requested
		// timestamp.
		return Optional.ofNullable(index.getDetailedLog(timestamp)).orElseThrow(() -> new ServiceNotFoundException(
						"Tried to load a detailed log that does not exist for timestamp "
								+ timestamp
				));
	}

	/** Select the index from where to fetch the detailed log entry. */
	protected abstract LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> getIndex(
			String projectName) throws StorageException;

	/** Select the logging events from the detailed log entry. */
	protected abstract List<LoggingEventTransport> getLoggingEvents(
			DETAILED_LOG_ENTRY detailedLogEntry);
}
