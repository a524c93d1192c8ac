package org.solmerio.engine.service.handler;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.run.RecordingLogger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ShortServiceLog;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper methods to main service handler.
 */
public class ServiceHandlerUtils {

	/** Logger for this class. */
	private static final Logger LOGGER = Logger.getLogger(ServiceHandlerUtils.class);

	/**
	 * Determines the project name and the remaining target, based on the given target.
	 * The target should be a uniform target path, i.e. it should not contain contents
	 * and version information. The project name is expected as first element.
	 * 
	 * @param target
	 *            The target to extract the project name from.
	 * @return A {@link Pair} containing the project name and the remaining target. The
	 *         project name will be <code>null</code> if no project name was specified.
	 */
	public static Pair<String, String> determineProject(String target)
			throws ServiceNotFoundException {
		// An empty or null target is treated as a request for "index.html" outside any project.
		if (StringUtils.isEmpty(target)) {
			target = "index.html";
		}

		if (!target.startsWith("p/")) {
			return new Pair<String, String>(null, target);
		}

		// With a limit of 2 only the first slash splits. "p/foo/bar/baz" gives ("foo", "bar/baz"),
		// and "p/foo/" gives ("foo", ""). "p/foo" and "p/" throw.
		String[] parts = StringUtils.stripPrefix(target, "p/").split("/", 2);
		if (parts.length < 2) {
			throw new ServiceNotFoundException(
					"No project found after project prefix!");
		}

		return new Pair<String, String>(parts[0], parts[1]);
	}

	/**
	 * Writes a service log entry if necessary. A log entry will be written if the
	 * log-level is appropriate or if the errors encountered in logger should be stored
	 * as critical log.
	 * 
	 * @param target
	 *            The target path that was called.
	 * @param req
	 *            The http request.
	 * @param username
	 *            The user name accessing the server.
	 * @param logger
	 *            The logger in which messages that might have been generated during the
	 *            request processing are stored.
	 * @param method
	 *            The HTTP method of the request.
	 * @param logLevel
	 *            The minimum log level for service calls to be stored.
	 */
	public static void writeServiceLog(String target, HttpServletRequest req, String username, RecordingLogger logger,
			EHttpMethod method, String criticalLogEntryMessage, ServiceLogIndex serviceLogIndex,
			CriticalEventLogIndex criticalEventLogIndex, ELogLevel logLevel, boolean includeUser) {

		// The first count holds only ERROR messages; the second holds WARN messages.
		int numInfoAndWarns = logger.getMessageCount(ELogLevel.ERROR);
		int numWarns = logger.getMessageCount(ELogLevel.WARN);

		long now = DateUtils.getNow().getTime();

		ShortServiceLog shortLogEntry = new ShortServiceLog(now, target, method, username,
				HttpRequestUtils.createParameterString(req), numInfoAndWarns, numWarns);
		DetailedServiceLog detailedLogEntry = null;

		// The detailed entry with all recorded messages is built only when there is at least one
		// error or warning.
		if (numInfoAndWarns > 0 || numWarns > 0) {
			detailedLogEntry = new DetailedServiceLog(now, logger
					.getMessages());
		}

		// The critical event log is written before the level check, so it is written even when the
		// level is OFF. It uses the entry built before the user name is replaced.
		if (criticalLogEntryMessage != null) {
			try {
				criticalEventLogIndex.insertLog(new ShortCriticalEventLog(shortLogEntry, criticalLogEntryMessage),
						detailedLogEntry);
			} catch (StorageException e) {
				LOGGER.error("Error writing critical event log: " + e.getMessage(), e);
			}
		}

		if (!shouldWriteLog(numInfoAndWarns, numWarns, logLevel)) {
			return;
		}

		// A fresh short entry is built because the existing one already holds the real user name.
		if (!includeUser) {
			username = "anonymous";
			shortLogEntry = new ShortServiceLog(now, target, method, username,
					HttpRequestUtils.createParameterString(req), numInfoAndWarns, numWarns);
		}

		// Storage failures are only logged, so writing the log never fails the request.
		try {
			serviceLogIndex.insertLog(shortLogEntry, detailedLogEntry);
		} catch (StorageException e) {
			LOGGER.error("Error writing service log: " + e.getMessage(), e);
		}
	}

	/**
	 * Test if log should be written.
	 */
	private static boolean shouldWriteLog(int numInfoAndWarns, int numWarns, ELogLevel logLevel) {

		// OFF and FATAL never write. WARN needs an error or a warning, and ERROR needs an error.
		// Every other level always writes.
		switch (logLevel) {
		case OFF:
		case FATAL:
			return false;
		case WARN:
			return numInfoAndWarns > 0 || numWarns > 0;
		case ERROR:
			return numInfoAndWarns > 0;
		default:
			return true;
		}

	}
}
