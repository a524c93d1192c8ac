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
import org.solmerio.engine.service.timestamped.ILogIndexWrapper;

/**
 * Base class for the logs download services.
 * 
 * @param <SHORT_LOG_ENTRY>
 *            the type of the short log entry.
 * @param <DETAILED_LOG_ENTRY>
 *            the type of the detailed log entry.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The file.", description = "Retrieves the log")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogServiceUtils.MIN_SEVERITY_PARAMETER, description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(name = LogDownloadServiceBase.MAX_RESULTS_PARAMETER, description = "The maximum number of log entries to retrieve. It is highly recommended to set this parameter."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.PROJECT_PARAMETER, description = "The project to retrieve the log entries for. May be empty or 'All Projects' to retrieve all projects.", required = false) })
public abstract class LogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends SolmeRioServiceBase {

	/** Parameter name for the project to retrieve the log for */
	final static String PROJECT_PARAMETER = "project";

	/** Parameter for the max. number of log entries */
	final static String MAX_RESULTS_PARAMETER = "max-results";

	/** Number of msec to start with when retrieving log entries */
	private static final long DEFAULT_START_INTERVAL = 60 * 60 * 1000;

	/** The date format used for the log */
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

		// The permission check comes before any parameter parsing or index access.
		getPermissions().checkViewSystemStatus();

		ELogLevel minLogLevel = LogServiceUtils.getMinLogLevel(query);
		String project = LogServiceUtils.getProject(query);
		// -1 is both the default and the marker for "no limit".
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, -1);

		String resultString = getEntriesAsString(minLogLevel, project,
				maxResults);

		HttpResult result = new HttpResult(EMimeType.PLAIN, resultString);
		result.addFileDownloadHeader();
		return result;
	}

	/**
	 * Returns the entries in the index according to the requested severity
	 * level as string.
	 */
	public String getEntriesAsString(ELogLevel minLogLevel, String project,
			int maxResults) throws StorageException {
		ILogIndexWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = getLogIndex(
				minLogLevel, project);

		List<SHORT_LOG_ENTRY> logEntries;
		// With -1, the whole time range is read in one call, unsorted and untruncated. Any other
		// value goes through the widening search, where 0 yields an empty list.
		if (maxResults == -1) {
			// fetching all results
			logEntries = new ArrayList<>();
			// The arguments are (upper, lower), so Long.MAX_VALUE and 0 span all timestamps.
			addAllEntries(index, Long.MAX_VALUE, 0, logEntries);
		} else {
			logEntries = getEntries(index, maxResults);
		}

		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		writeEntries(index, writer, logEntries);
		// The flush is required so that everything written through the PrintWriter reaches the
		// StringWriter before it is read.
		writer.flush();
		return out.toString();
	}

	/**
	 * Gets the last entries from the index. The number is limited by the number
	 * of maxResults.
	 */
	private List<SHORT_LOG_ENTRY> getEntries(
			ILogIndexWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			int maxResults) throws StorageException {

		// Search windows grow backwards from now. With a 1h start, the windows are [now-1h, now],
		// then [now-3h, now-1h], then [now-7h, now-3h], and so on. Each window's upper bound is
		// the previous lower bound, so no time is skipped.
		long interval = DEFAULT_START_INTERVAL;
		long upper = System.currentTimeMillis();
		long lower = Math.max(0, upper - interval);

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		addAllEntries(index, upper, lower, result);

		// The loop stops once enough entries exist or the window has reached timestamp 0. Clamping
		// lower to 0 guarantees termination.
		while (result.size() < maxResults && lower > 0) {
			upper = lower;
			// The doubling reaches 0 long before interval could overflow a long.
			interval = interval * 2;
			lower = Math.max(0, lower - interval);
			addAllEntries(index, upper, lower, result);
		}

		// The last window can overshoot maxResults, so the result must be sorted and cut.
		return sortAndTruncateResult(result, maxResults);
	}

	/** Adds all entries from the given range to the result. */
	private void addAllEntries(
			ILogIndexWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			long upper, long lower, List<SHORT_LOG_ENTRY> result)
			throws StorageException {
		// The index takes the bounds as (lower, upper), the reverse of this method's parameter
		// order.
		result.addAll(index.getEntries(lower, upper));
	}

	/**
	 * Orders the result by timestamp and takes only the last entries considering
	 * maxResults.
	 */
	private List<SHORT_LOG_ENTRY> sortAndTruncateResult(
			List<SHORT_LOG_ENTRY> result, int maxResults) {
		// Entries are sorted by their natural ordering, and the tail of the list is kept.
		Collections.sort(result);
		if (result.size() > maxResults) {
			// subList returns a view backed by the collected list, holding the last maxResults
			// entries.
			result = result.subList(result.size() - maxResults, result.size());
		}
		return result;
	}

	/**
	 * Collects the detailed entries for the given logEntries and writes them to
	 * the writer.
	 */
	protected abstract void writeEntries(
			ILogIndexWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			PrintWriter writer, List<SHORT_LOG_ENTRY> logEntries)
			throws StorageException;

	/** Gets the correct log index depending on the parameters. */
	protected abstract ILogIndexWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException;
}
