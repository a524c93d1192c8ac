package com.melnevo.index.issues;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the processors that synchronize the {@link IssueIndex} of a project from an issue tracker: each run
 * retrieves the issues updated since the last run, converts them and stores them with their history.
 *
 * @param <IssueT>
 *            the type of the issues of the tracker's client library
 */
public abstract class TrackerSynchronizerBase<IssueT> extends SolmeRioProcessorBase {

	/**
	 * The branch of the commits at which the synchronizations hand on the changed issues (e.g. to the code search):
	 * issues belong to no branch of the code, and the commits of branches with the prefix "-ignored-" are not analyzed.
	 */
	private static final String ISSUES_BRANCH_NAME = "-ignored-issues";

	/**
	 * Format of the dates in the trackers' queries: a plain day, as both JQL and Redmine's filters take it unquoted (the
	 * comparisons are inclusive, so the issues of the day of the last run are fetched again).
	 */
	protected final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/** The URL of the tracker. */
	protected String url;

	/** The user name for the tracker. */
	protected String userName;

	/** The password for the tracker. */
	protected String password;

	/** The projects of the tracker to synchronize; all if empty. */
	protected final Set<String> projects = new LinkedHashSet<>();

	/** The custom fields to load, each with whether it holds user names. */
	protected final PairList<String, Boolean> customFields = new PairList<>();

	/** The stored external credentials, holding the account. */
	@ASolmeRioFieldParameter(parameter = ExternalCredentialsIndex.INDEX_NAME, attribute = "r-global", description = "The external credentials index.")
	public ExternalCredentialsIndex externalCredentialsIndex;

	/** Whether a trailing slash is stripped from the account's URL (as the tracker's descriptor says). */
	@ASolmeRioFieldParameter(parameter = "url", attribute = "strip-trailing-slash", optional = true, description = "Whether a trailing slash is stripped from the URL.")
	public boolean stripTrailingSlashFromUrl;

	/** The identifier of the account to use. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials", description = "The account of the issue tracker.")
	public String accountIdentifier;

	/** The issue index to synchronize. */
	@ASolmeRioFieldParameter(parameter = "issues", attribute = "rw-index", description = "The issue index.")
	public IssueIndex issueIndex;

	/** The issue history index. */
	@ASolmeRioFieldParameter(parameter = "issue-history", attribute = "rw-index", description = "The issue history index.")
	public IssueHistoryIndex issueHistoryIndex;

	/** The amount of work of the current run, for progress messages. */
	private int overallWork;

	/** The amount of work done in the current run. */
	private int doneWork;

	/** Adds a project. */
	@ASolmeRioParameter(name = "project", description = "A project of the tracker to synchronize.")
	public void addProject(@ASolmeRioAttribute(name = "name", description = "The name of the project.") String name) {
		projects.add(name);
	}

	/** Adds a custom field. */
	@ASolmeRioParameter(name = "custom-field", description = "A custom field to load with each issue.")
	public void addCustomField(@ASolmeRioAttribute(name = "name", description = "The name of the field.") String name) {
		customFields.add(name, false);
	}

	/** Adds a custom field that holds user names. */
	@ASolmeRioParameter(name = "user-custom-field", description = "A custom field holding user names.")
	public void addUserCustomField(
			@ASolmeRioAttribute(name = "name", description = "The name of the field.") String name) {
		customFields.add(name, true);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the commit of this synchronization, at which the changes of the issue index are handed on.
	 */
	@Override
	public CommitDescriptor process() throws SolmeRioException {
		AccountCredentialsOption credentials = externalCredentialsIndex.getAccountCredentials(accountIdentifier);
		if (credentials == null) {
			throw new SolmeRioException("No such account: " + accountIdentifier);
		}
		url = credentials.url;
		if (stripTrailingSlashFromUrl) {
			url = StringUtils.stripSuffix(url, "/");
		}
		userName = credentials.username;
		password = credentials.password;

		try {
			init();
			Optional<Long> lastScan = issueIndex.getLastChangeTimestamp();
			long lastScanTimestamp = lastScan.orElse(-1L);
			PairList<String, MelnevoIssue> changedIssues = new PairList<>();
			PairList<Long, MelnevoIssue> history = new PairList<>();
			long latestUpdate = lastScanTimestamp;
			for (IssueT issue : retrieveUpdatedIssues(lastScanTimestamp)) {
				MelnevoIssue converted = convertIssue(issue);
				changedIssues.add(getIdForIssue(issue), converted);
				history.add(getUpdatedOnTimestamp(issue), converted);
				latestUpdate = Math.max(latestUpdate, getUpdatedOnTimestamp(issue));
			}
			for (MelnevoIssue pastState : retrieveConvertedIssueHistory(changedIssues.extractFirstList(),
					lastScanTimestamp)) {
				history.add(pastState.getUpdated(), pastState);
			}
			getLogger().info("Synchronized " + changedIssues.size() + " issues from " + url);
			if (!changedIssues.isEmpty()) {
				issueIndex.setValues(changedIssues);
				issueIndex.setLastChangeTimestamp(latestUpdate);
				issueHistoryIndex.store(history);
			}
		} catch (BugTrackerException e) {
			throw new SolmeRioException("Synchronization with issue tracker " + url + " failed: " + e.getMessage(), e);
		}
		return new CommitDescriptor(ISSUES_BRANCH_NAME, System.currentTimeMillis());
	}

	/** Sets the amount of work of the current run, for progress messages. */
	protected void setOverallWork(int overallWork) {
		this.overallWork = overallWork;
		this.doneWork = 0;
	}

	/** Reports that the given amount of work was done. */
	protected void workDone(int work) {
		doneWork += work;
		if (overallWork > 0) {
			getLogger().info("Progress: " + doneWork + " of " + overallWork);
		}
	}

	/** Returns whether the custom field with the given name is to be loaded. */
	protected boolean isCustomFieldConfigured(String fieldName) {
		return customFields.extractFirstList().contains(fieldName);
	}

	/** Returns whether the custom field with the given name holds user names. */
	protected boolean isUsernameField(String fieldName) {
		int index = customFields.extractFirstList().indexOf(fieldName);
		return index >= 0 && customFields.getSecond(index);
	}

	/** Connects to the tracker (with {@link #url}, {@link #userName} and {@link #password}). */
	protected abstract void init() throws BugTrackerException;

	/** Returns the issues updated at or after the given timestamp (-1 for all). */
	protected abstract List<IssueT> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException;

	/** Converts an issue of the tracker. */
	protected abstract MelnevoIssue convertIssue(IssueT issue);

	/** Returns the id of the given issue. */
	protected abstract String getIdForIssue(IssueT issue);

	/** Returns the time the given issue was last updated. */
	protected abstract Long getUpdatedOnTimestamp(IssueT issue);

	/**
	 * Returns the earlier states of the issues with the given ids since the given timestamp. Trackers that provide no
	 * history return none.
	 */
	protected List<MelnevoIssue> retrieveConvertedIssueHistory(List<String> ids, long notBeforeTimestamp)
			throws BugTrackerException {
		return new ArrayList<>();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " for " + url;
	}
}
