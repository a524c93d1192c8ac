package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;

/**
 * Allows to download logs (both worker and service logs) as files.
 * 
 * <p>
 * This service retrieves log entries for at least the last hour. If not enough
 * results are retrieved, prior logs are retrieved, doubling the window in size
 * each time until the requested number of results is reached.
 * </p>
 * 
 */
@SuppressWarnings("javadoc")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "The file.",
		description = "Retrieves the log")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(
				methods = EHttpMethod.GET,
				name = LogServiceUtils.MIN_SEVERITY_PARAMETER,
				description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(
				name = LogDownloadServiceBase.MAX_RESULTS_PARAMETER,
				description = "The maximum number of log entries to retrieve. It is highly recommended to set this parameter."),
		@ASolmeRioServiceParameterDoc(
				methods = EHttpMethod.GET,
				name = LogDownloadServiceBase.PROJECT_PARAMETER,
				description = "The project to retrieve the log entries for. May be empty or '"
						+ LogServiceUtils.ALL_PROJECTS
						+ "' to retrieve all projects.",
				required = false) })
public abstract class LogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends SolmeRioServiceBase {

	/** Parameter */
	/* package */static final String PROJECT_PARAMETER = "project";
	/** Parameter */
	/* package */static final String MAX_RESULTS_PARAMETER = "max-results";

	/** Start interval used to search for log entries in milliseconds. */
	private static final long DEFAULT_START_INTERVAL = 3600000L;

	/** The output date format */
	protected static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss") {
		@Override
		public synchronized StringBuffer format(Date date,
				StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {
		// Runs before any parameter is read or index opened.
		getPermissions().checkViewSystemStatus();

		ELogLevel minLogLevel = LogServiceUtils.getMinLogLevel(query);
		String project = LogServiceUtils.getProject(query);
		// A missing max-results gives -1, which reads the whole index.
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, -1);

		String resultString = getEntriesAsString(minLogLevel, project,
				maxResults);

		HttpResult result = new HttpResult(EMimeType.PLAIN, resultString);
		result.addFileDownloadHeader();
		return result;
	}

	/**
	 * Returns the relevant log entries as a string that can be downloaded.
	 * 
	 * @param minLogLevel
	 *            the lowest log level to be included in the results
	 * @param project
	 *            the name of the project; use <code>null</code> or an empty
	 *            string to include all projects
	 * @param maxResults
	 *            the maximum number of results that shall be included; if set
	 *            to -1, the limit is removed
	 */
	public String getEntriesAsString(ELogLevel minLogLevel, String project,
			int maxResults) throws StorageException {

		FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> wrapper = getLogIndex(
				minLogLevel, project);

		List<SHORT_LOG_ENTRY> logEntries;
		// Only -1 means unlimited. That path scans from 0 to Long.MAX_VALUE in one call and keeps
		// the wrapper's order, without sorting or truncation.
		if (maxResults == -1) {
			logEntries = new ArrayList<>();
			addAllEntries(wrapper, Long.MAX_VALUE, 0, logEntries);
		} else {
			logEntries = getEntries(wrapper, maxResults);
		}

		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);

		writeEntries(wrapper, writer, logEntries);

		writer.flush();
		return out.toString();
	}

	/**
	 * Get relevant entries based on {@link #DEFAULT_START_INTERVAL} and the
	 * given <code>maxResults</code>
	 */
	private List<SHORT_LOG_ENTRY> getEntries(
			FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> wrapper,
			int maxResults) throws StorageException {
		// Scans backwards from now in windows of 1h, 2h, 4h, and so on. After k windows the
		// covered span is 2^k - 1 hours, e.g. 1h, 3h, 7h, 15h.
		long interval = DEFAULT_START_INTERVAL;

		long upper = System.currentTimeMillis();
		// Clamped at 0, and reaching 0 also ends the loop below, so the scan stops at the epoch
		// even if fewer than maxResults entries exist.
		long lower = Math.max(0, upper - interval);

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		addAllEntries(wrapper, upper, lower, result);

		// Each window's upper bound is the previous window's lower bound, so the windows are
		// contiguous. The loop stops as soon as enough entries are collected.
		while (result.size() < maxResults && lower > 0) {
			// Increase interval and expand bounds
			upper = lower;
			interval *= 2;
			lower = Math.max(0, lower - interval);
			addAllEntries(wrapper, upper, lower, result);
		}

		// Sort and truncate result
		return sortAndTruncateResult(result, maxResults);
	}

	/**
	 * Add all entries to the given result, after scanning the interval
	 * denoted by <code>lower</code> and <code>upper</code>.
	 */
	private void addAllEntries(
			FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> wrapper,
			long upper, long lower, List<SHORT_LOG_ENTRY> result)
			throws StorageException {
		result.addAll(wrapper.getEntries(lower, upper));
	}

	/** Sort and truncate the result to the given <code>maxResults</code> */
	private List<SHORT_LOG_ENTRY> sortAndTruncateResult(
			List<SHORT_LOG_ENTRY> result, int maxResults) {
		// Relies on the entries' natural ordering. Truncation keeps the last maxResults in that
		// order, e.g. 250 entries with maxResults 100 keep indices 150 to 249.
		Collections.sort(result);

		if (result.size() > maxResults) {
			// subList returns a view backed by result, not a copy.
			result = result.subList(result.size() - maxResults, result.size());
		}
		return result;
	}

	/**
	 * Writes the entries to the given writer.
	 */
	protected abstract void writeEntries(
			FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> wrapper,
			PrintWriter writer, List<SHORT_LOG_ENTRY> logEntries)
			throws StorageException;

	/** Returns the relevant log index */
	protected abstract FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException;

}
