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
 * Service id abstract implementation for detailed log services.
 * 
 * When a target is specified with a prefix of {@link #ERROR_MESSAGES} the error
 * and fatal messages for the detailed log entry are returned as text. In the
 * default case it returns the whole entry.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Detailled log entry or error messages thereof", description = "If the target is suffixed with error-messages/ then the fatal and error messages of the log entry from the given timestamp are returned. Otherwise, the entire detailled log entry is returned.")
public abstract class DetailedLogServiceBase<DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends SolmeRioServiceBase {

	/** Prefix for a request to fetch the error messages of a detailed log entry. */
	public static final String ERROR_MESSAGES = "error-messages/";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().checkViewSystemStatus();

		String target = StringUtils.stripPrefix(query.getTarget(), "/");

		if (target.startsWith(ERROR_MESSAGES)) {
			return processQueryForErrorMessages(query);
		}

		return processQueryForFullEntry(query);
	}

	/** Creates result from detailed log for error and fatal log messages */
	private HttpResult processQueryForErrorMessages(HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().checkViewSystemStatus();

		String target = StringUtils.stripPrefix(query.getTarget(), "/");

		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex();

		DETAILED_LOG_ENTRY detailedLogEntry = getDetailedLogEntry(index,
				StringUtils.stripPrefix(target, ERROR_MESSAGES));

		List<String> errorMessages = CollectionUtils.filterAndMap(
				getLoggingEvents(detailedLogEntry),
				event -> event
						.getLevel() == ELogLevel.ERROR
								|| event.getLevel() == ELogLevel.FATAL,
				LoggingEventTransport::toString);
		return createTextResult(StringUtils.concat(errorMessages, "\n"));
	}

	/** Creates HTTP result for full detailed log */
	private HttpResult processQueryForFullEntry(HttpQuery query)
			throws ServiceException, StorageException {

		getPermissions().checkViewSystemStatus();

		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex();

		try {
			DETAILED_LOG_ENTRY logDetails = getDetailedLogEntry(index,
					query.getTarget());
			return serializeObjectToHttp(logDetails, query);
		} catch (NumberFormatException e) {
			throw new ServiceNotFoundException(
					"Invalid timestamp provided as parameter!");
		}
	}

	/**
	 * Gets detailed log for given index form the log file index using the
	 * timestamp in target. Throws if log entry could not be found in the index.
	 */
	protected DETAILED_LOG_ENTRY getDetailedLogEntry(
			LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index,
			String target) throws StorageException, ServiceNotFoundException {
		long timestamp = Long.parseLong(
				StringUtils.stripSuffix(StringUtils.stripPrefix(target, "/"),
						"/"));
		// cast back to the entry type after going through Optional
		@SuppressWarnings("unchecked")
		DETAILED_LOG_ENTRY detailedLogEntry = (DETAILED_LOG_ENTRY) Optional
				.ofNullable(index.getDetailedLog(timestamp))
				.orElseThrow(
						() -> new ServiceNotFoundException(
								"Tried to load a detailed log that does not exist for timestamp "
										+ timestamp));
		return detailedLogEntry;
	}

	/** Gets access to the index. */
	protected abstract LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> getIndex()
			throws StorageException;

	/** Returns the logging events for the given detailed log. */
	protected abstract List<LoggingEventTransport> getLoggingEvents(
			DETAILED_LOG_ENTRY detailedLogEntry);

}
