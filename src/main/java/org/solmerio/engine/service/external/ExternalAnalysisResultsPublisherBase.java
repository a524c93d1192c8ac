package org.solmerio.engine.service.external;

import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all processors that upload external analysis results to a
 * Melnevo server.
 */
public abstract class ExternalAnalysisResultsPublisherBase<T> extends ServiceClientProjectProcessorBase<T> {

	/** The default message prefix used when no message was provided. */
	private static final String DEFAULT_MESSAGE_PREFIX = "External analysis";

	/** Number of collected infos at which an upload is performed. */
	private static final int MAX_UPLOAD_COUNT = 50;

	/** The message describing the upload. */
	@ASolmeRioFieldParameter(parameter = "message", attribute = "text", optional = true, description = "The message describing the upload.")
	public String message;

	/** Analysis identifier */
	@ASolmeRioFieldParameter(parameter = "analysis", attribute = "identifier", description = "The analysis identifier is used to separate results from different analyses (e.g. involving different tools), as for an import all findings previously imported using the same analysis identifier are replaced. When uploading a metric, this corresponds to the internal name of that metric.")
	public String analysisIdentifier;

	/**
	 * Infos waiting for the next batch upload. Cleared only after a successful upload.
	 */
	private final List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/**
	 * Paths accepted during this run. Uploads never clear it, so duplicates are rejected across
	 * batches as well.
	 */
	private final Set<String> reportedUniformPaths = new HashSet<>();

	/**
	 * Counts only infos whose upload succeeded; it is reported in the final log message.
	 */
	private int uploadCount = 0;

	/** The session id. */
	private String sessionId;

	/**
	 * The timestamp to use for the uploaded code. Defaults to the current time.
	 */
	protected long timestamp = DateUtils.getNow().getTime();

	/**
	 * Allows to specify a custom branch to upload to.
	 */
	@ASolmeRioFieldParameter(parameter = "branch-name", attribute = "value", optional = true, description = "The name of the branch to upload to.")
	public String branchName = null;

	/** Allows to specify the revision number used to determine the timestamp */
	@ASolmeRioFieldParameter(parameter = "import-revision", attribute = "value", optional = true, description = "If this is set, the timestamp of the code is determined by the revision number. "
			+ "If the revision number could not be resolved, the timestamp given via import-date or current date and time are used.")
	public String importRevision = null;

	/** Processes the results and returns the processor's result. */
	protected abstract T processResults() throws SolmeRioException,
			ServiceCallException;

	/** Allows to specify the time the code is taken from. */
	@ASolmeRioParameter(name = "import-date", maxOccurrences = 1, description = "Sets an explicit date and time of the uploaded code. "
			+ "If this is not provided, the current date and time are used.")
	public void setTimestamp(
			@ASolmeRioAttribute(name = "value", description = "The date value.") String dateString,
			@ASolmeRioAttribute(name = "format", defaultValue = "yyyy-MM-dd HH:mm:ss", description = "The format used for parsing the value.") String dateFormat)
			throws SolmeRioException {
		try {
			// A malformed pattern throws IllegalArgumentException and a non-matching value throws
			// ParseException; both become SolmeRioException. The value is parsed in the JVM's
			// default time zone.
			setImportDate(new SimpleDateFormat(dateFormat).parse(dateString));
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException("Invalid date pattern: " + e.getMessage(),
					e);
		} catch (ParseException e) {
			throw new SolmeRioException("Invalid date value for given pattern: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Allows to specify the time the code is taken from by a date object as alternative to the above which uses
	 * string patterns.
	 */
	@ASolmeRioParameter(name = "import-date-object", maxOccurrences = 1, description = "Sets an explicit date of the uploaded code specified by the given date object. If this is not provided, the current date and time are used.")
	public void setImportDate(
			@ASolmeRioAttribute(name = "value", description = "The date object.") Date date) {
		// Replaces the default of the current time. A resolvable import-revision still overrides
		// it in resolveTimestamp.
		timestamp = date.getTime();
	}

	/** {@inheritDoc} */
	@Override
	protected T processWithServiceClient() throws SolmeRioException,
			ServiceCallException {
		// Order matters: the session must be open before processing, since uploads triggered while
		// processing use its id. The commit then flushes any remaining infos.
		setup();

		T result = processResults();

		commitUpload();

		return result;
	}

	/** Performs required steps to prepare the processing. */
	/* package */ void setup() throws SolmeRioException {

		if (StringUtils.isEmpty(message)) {
			// For example, analysis identifier "lint" gives the message "External analysis
			// (lint)".
			message = DEFAULT_MESSAGE_PREFIX + " (" + analysisIdentifier + ")";
		}

		// Resolved before building the descriptor because a matching revision replaces both the
		// timestamp and the branch name.
		resolveTimestamp();

		CommitDescriptor commitDescriptor;
		// Without a branch name, the commit is unbranched.
		if (branchName == null) {
			commitDescriptor = CommitDescriptor.createUnbranchedDescriptor(timestamp);
		} else {
			commitDescriptor = new CommitDescriptor(branchName, timestamp);
		}

		try {
			sessionId = client.openExternalAnalysisSession(commitDescriptor,
					message, analysisIdentifier, projectName, serverDetails, shouldAdjustTimestamp(),
					false);

			getLogger().info("Session id is " + sessionId);
		} catch (ServiceCallException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Returns whether the commit timestamp is allowed to be adjusted to match the
	 * most recent commit registered in the project.
	 * 
	 * This defaults to false.
	 */
	protected boolean shouldAdjustTimestamp() {
		return false;
	}

	/** Resolves the timestamp to use based on {@link #importRevision}. */
	/* package */ void resolveTimestamp() throws SolmeRioException {
		// Without a revision, the timestamp from import-date, import-date-object or the default
		// current time is kept.
		if (importRevision == null) {
			return;
		}

		List<CommitDescriptor> commits;
		try {
			commits = client.getCommitsForRevision(projectName, serverDetails,
					importRevision);
		} catch (ServiceCallException e) {
			throw new SolmeRioException("Connection to server failed: "
					+ e.getMessage(), e);
		}

		// Zero matches only warns and keeps the current timestamp. Several matches are ambiguous
		// and stop the run.
		if (commits.isEmpty()) {
			getLogger().warn(
					"No commit found on server for revision " + importRevision
							+ "! Using timestamp instead.");
		} else if (commits.size() > 1) {
			throw new SolmeRioException("Multiple commits found on server for "
					+ "revision " + importRevision + "! "
					+ "Please provide explicit timestamp of " + commits);
		} else {
			timestamp = commits.get(0).getTimestamp();
			// The branch of the server's commit replaces any configured branch-name.
			branchName = commits.get(0).getBranchName();
		}
	}

	/**
	 * Subclasses should call this to add additional information that will be send
	 * to the server.
	 */
	protected void addInfo(ExternalAnalysisImportInfo<?> info) {
		String uniformPath = info.getUniformPath();
		// The first info for a uniform path wins. Later ones are logged as errors and dropped.
		if (!reportedUniformPaths.add(uniformPath)) {
			getLogger().error("Duplicate information for path " + uniformPath);
			return;
		}
		infos.add(info);
	}
	
	/**
	 * Performs an upload if we have enough items in store.
	 */
	protected void performUploadIfRequired() throws SolmeRioException {
		// Uploads go out in batches of 50 infos rather than all at the end.
		if (this.infos.size() >= MAX_UPLOAD_COUNT) {
			performUpload();
		}
	}
	
	/** Perform the actual upload and clean the queue. */
	private void performUpload() throws SolmeRioException {
		try {
			String result = client.uploadExternalAnalysisResults(sessionId,
					new ExternalAnalysisImportInfos(infos), projectName, serverDetails);
			// Any reply other than "success" fails the run. The infos stay queued and uploadCount
			// is unchanged.
			if (!"success".equals(result)) {
				throw new SolmeRioException("Upload failed!");
			}

			uploadCount += infos.size();
			infos.clear();
		} catch (ServiceCallException e) {
			// A socket timeout is reported with a hint to raise the connection timeout; other call
			// failures are wrapped as they are.
			if (e.getCause() instanceof SocketTimeoutException) {
				throw new SolmeRioException(
						"A timeout occurred. You might want to increase the connection timeout for this processor for large uploads.",
						e);
			}
			throw new SolmeRioException(e);
		}
	}

	/** Commit Upload */
	private void commitUpload() throws SolmeRioException {
		if (!infos.isEmpty()) {
			/** Do a final upload to flush remaining stored items. */
			performUpload();
		}

		try {
			String result = client.commitExternalAnalysisSession(sessionId,
					projectName, serverDetails);
			// An unsuccessful commit is only logged, unlike an unsuccessful upload, which throws.
			if (!"success".equals(result)) {
				getLogger().error("Could not commit session to server!");
			}
		} catch (ServiceCallException e) {
			throw new SolmeRioException(e);
		}

		// The count excludes dropped duplicates and anything that failed to upload.
		getLogger().info(
				"Uploaded findings and/or coverage for " + uploadCount
						+ " elements!");
	}
}
