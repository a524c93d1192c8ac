package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filters the repository log entries according to the state of the current
 * analysis with respect to the given commit descriptors of the supplied
 * {@link AnalysisProgressIndex}.
 */
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER, methods = {
		EHttpMethod.GET }, required = false, description = "Boolean option defining whether to filter commits without findings churn"),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.FILTER_EXTERNAL_ANALYSIS_COMMITS, methods = { EHttpMethod.GET }, required = false, description = "Boolean option defining whether to filter external analysis commits"),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.FILTER_ARCHITECTURAL_UPLOADS, methods = { EHttpMethod.GET }, required = false, description = "Boolean option defining whether to filter architectural uploads"),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.FILTER_USERS_PARAMETER, methods = {
				EHttpMethod.GET }, required = false, description = "String option defining a comma seperated list of user name regexs whose commits to show"),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.FILTER_COMMITS_WITHOUT_ALERTS, methods = {
				EHttpMethod.GET }, required = false, description = "Boolean option defining whether to filter commits without alerts") })
public class RepositoryLogFilter implements ICommitFilter<RepositoryLogEntry> {
	/** @see #setFilteringOptions(HttpQuery) */
	protected static final String FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER = "filter-commits-without-findings";

	/** @see #setFilteringOptions(HttpQuery) */
	protected static final String FILTER_EXTERNAL_ANALYSIS_COMMITS = "filter-external-analysis-commits";

	/** @see #setFilteringOptions(HttpQuery) */
	protected static final String FILTER_ARCHITECTURAL_UPLOADS = "filter-architectural-uploads";

	/** Name of the parameter used to filter out a users commits */
	protected static final String FILTER_USERS_PARAMETER = "users";

	/** Name of the parameter used to filter out commits that have no alerts */
	protected static final String FILTER_COMMITS_WITHOUT_ALERTS = "filter-commits-without-alerts";

	/** Revisions to filter. */
	private Set<String> filteredRevisions;

	/** The {@link FindingChurnCountIndex} */
	private FindingChurnCountIndex findingChurnCountIndex;

	/** The {@link CommitAlertIndex} */
	private CommitAlertIndex commitAlertsIndex;

	/** Set of user names whose commits should be filtered for */
	private Set<String> users;

	/** Set of full user names whose commits should be filtered for */
	private Set<String> resolvedUsers;

	/** Flag that controls whether architecture uploads are filtered out */
	private boolean doFilterByArchitecturalUploads = false;

	/** Flag that controls whether commits without findings are filtered out */
	private boolean doFilterCommitsWithoutFindings = false;

	/** Flag that controls whether external analysis checkins are filtered out */
	private boolean doFilterExternalAnalysisCommits = false;

	/** Flag that controls whether commits without alerts are filtered out */
	private boolean doFilterCommitsWithoutAlerts = false;

	private boolean doFilterByDataPrivacySettings = false;

	private SchemaAwareStorageSystem storageSystem;

	private ServicePermissions permissions;

	private User user;

	private UserAliasLookup userAliasLookup;

	/**
	 * Creates a filter that uses the given revision set for blacklisting
	 * revisions.
	 */
	public RepositoryLogFilter(Set<String> filteredRevisions, FindingChurnCountIndex findingChurnCountIndex,
			CommitAlertIndex commitAlertsIndex, Set<String> users, UserAliasLookup userAliasLookup) {
		this.filteredRevisions = filteredRevisions;
		this.findingChurnCountIndex = findingChurnCountIndex;
		this.commitAlertsIndex = commitAlertsIndex;
		this.users = users;
		this.userAliasLookup = userAliasLookup;
		this.resolvedUsers = users.stream().map(userAliasLookup::resolveAliasToFullName).collect(Collectors.toSet());
	}

	/**
	 * Creates a filter that does not filter based on the analysis status and does
	 * not hide any entries.
	 */
	public RepositoryLogFilter(FindingChurnCountIndex findingChurnCountIndex, CommitAlertIndex commitAlertsIndex,
			UserAliasLookup userAliasLookup) {
		this(CollectionUtils.<String>emptySet(), findingChurnCountIndex, commitAlertsIndex,
				CollectionUtils.<String>emptySet(), userAliasLookup);
	}

	/**
	 * Parses the the query and sets various flags controlling filtering
	 * behaviour.
	 * 
	 * @see #FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER
	 * @see #FILTER_ARCHITECTURAL_UPLOADS
	 * @see #FILTER_EXTERNAL_ANALYSIS_COMMITS
	 */
	public void setFilteringOptions(HttpQuery query) {
		doFilterCommitsWithoutFindings = query.getBooleanParameter(FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER);
		doFilterExternalAnalysisCommits = query.getBooleanParameter(FILTER_EXTERNAL_ANALYSIS_COMMITS);
		doFilterByArchitecturalUploads = query.getBooleanParameter(FILTER_ARCHITECTURAL_UPLOADS);
		doFilterCommitsWithoutAlerts = query.getBooleanParameter(FILTER_COMMITS_WITHOUT_ALERTS);
	}

	/**
	 * Enables filtering by privacy settings (occurring when any data privacy
	 * related filter is active).
	 */
	public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings, SchemaAwareStorageSystem storageSystem,
			ServicePermissions permissions, User user) {
		this.doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	/**
	 * Filters the given repository log entries.
	 */
	@Override
	public List<RepositoryLogEntry> filter(List<RepositoryLogEntry> logEntries) throws StorageException {
		List<RepositoryLogEntry> filtered = new ArrayList<>();
		for (RepositoryLogEntry entry : logEntries) {
			if (filterByRevision(entry) && filterByAuthor(entry) && filterExternalAnalysisCommits(entry)
					&& filterByArchitectureUploads(entry) && filterCommitsWithFindingsChurn(entry)
					&& filterCommitsWithAlerts(entry) && filterByDataPrivacySettings(entry)) {
				filtered.add(entry);
			}
		}
		return filtered;
	}

	/**
	 * Returns true if the revisions isn't filtered.
	 */
	private boolean filterByRevision(RepositoryLogEntry logEntry) {
		return !filteredRevisions.contains(Long.toString(logEntry.getTimestamp()));
	}

	/**
	 * Returns true if the author is member of users (Config parameter) or if
	 * users is empty.
	 */
	private boolean filterByAuthor(RepositoryLogEntry logEntry) {
		if (users.isEmpty()) {
			return true;
		}
		String author = logEntry.getAuthor();

		if (resolvedUsers.contains(userAliasLookup.resolveAliasToFullName(author))) {
			return true;
		}

		// interpret the users as regexes, so we can filter for multiple users at
		// once
		for (String userRegex : users) {
			Pattern userPattern = Pattern.compile(userRegex, Pattern.CASE_INSENSITIVE);
			if (userPattern.matcher(author).find()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if the repository is not marked as external analysis.
	 */
	private boolean filterExternalAnalysisCommits(RepositoryLogEntry logEntry) {
		if (!doFilterExternalAnalysisCommits) {
			return true;
		}

		return !logEntry.getRepositoryIdentifier().equals("external analysis");
	}

	/**
	 * Returns true if the repository is not marked as architecture upload.
	 */
	private boolean filterByArchitectureUploads(RepositoryLogEntry logEntry) {
		if (!doFilterByArchitecturalUploads) {
			return true;
		}

		return !logEntry.getRepositoryIdentifier().equals("architecture upload");
	}

	/**
	 * Returns false if the user doesn't have the required permissions to access
	 * the commit.
	 */
	private boolean filterByDataPrivacySettings(RepositoryLogEntry logEntry) throws StorageException {
		if (!doFilterByDataPrivacySettings) {
			return true;
		}
		// since the interface is designed with list in the mind:
		// we quickly build a temporaryList to apply the privacy utils
		return !RepositoryLogFileUtils.applyDataPrivacyFilterToLog(Arrays.asList(logEntry), storageSystem, permissions,
				user, userAliasLookup).isEmpty();
	}

	/**
	 * Returns true if the commit introduced findings churn.
	 */
	private boolean filterCommitsWithFindingsChurn(RepositoryLogEntry logEntry) throws StorageException {
		if (!doFilterCommitsWithoutFindings) {
			return true;
		}
		List<CommitDescriptor> commits = Arrays.asList(logEntry.getCommit());
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);
		return (findingChurnCounts.size() > 0 && findingChurnCounts.get(0) != null
				&& findingChurnCounts.get(0).hasFindingsChurn());
	}

	/**
	 * Returns true if the commit has at least one alert
	 */
	private boolean filterCommitsWithAlerts(RepositoryLogEntry logEntry) throws StorageException {
		if (!doFilterCommitsWithoutAlerts) {
			return true;
		}
		List<CommitDescriptor> commits = Arrays.asList(logEntry.getCommit());
		List<CommitAlerts> commitAlerts = commitAlertsIndex.getEntries(commits);
		return (commitAlerts.size() > 0 && commitAlerts.get(0) != null && commitAlerts.get(0).getAlertCount() > 0);
	}
}
