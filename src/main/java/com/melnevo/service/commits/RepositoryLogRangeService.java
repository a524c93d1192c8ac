package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.base.CommitAssociationIndexUtils;
import org.solmerio.engine.index.base.ICommitAssociationIndex;
import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns a specific number of repository log entries before a start commit or
 * after an end commit. If both a start and end commit are provided all log
 * entries between the two are returned but only the end commit branch is
 * considered when collecting parent commits. If no commits are provided the
 * newest log entries are returned.
 */
@ASolmeRioService(id = "repository-log-range", type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns a specific number of repository log entries before a start commit or after an end commit. "
		+ "If both a start and end commit are provided all log entries between the two are returned but only the end commit branch is considered "
		+ "when collecting parent commits. If no commits are provided the newest log entries are returned.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the repository log entries and all branches obtained through parent commits if a branches parameter is set.", returnValue = "List<RepositoryLogEntry> or LogEntriesWithBranches if branches should be included."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Returns the repository log entries and all branches obtained through parent commits if branches are supplied. The branches are read from the request body instead of the query parameter.", returnValue = "List<RepositoryLogEntry> or LogEntriesWithBranches if branches should be included.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RepositoryLogRangeService.NUMBER_OF_ENTRIES_PARAMETER, methods = {
				EHttpMethod.GET }, required = false, description = "The number of repository logs returned when at least one of the commit parameters is omitted. Defaults to 10."),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogRangeService.START_COMMIT_PARAMETER_NAME, methods = {
				EHttpMethod.GET }, required = false, description = "A start commit to return repository log entries after."),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogRangeService.END_COMMIT_PARAMETER_NAME, methods = {
				EHttpMethod.GET }, required = false, description = "An end commit to return repository log entries before."),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogRangeService.INCLUDE_BOUNDS_PARAMETER_NAME, methods = {
				EHttpMethod.GET }, required = false, description = "Whether or not the commits from the start and/or end commit are included. Defaults to false."),
		@ASolmeRioServiceParameterDoc(name = "privacy-aware", methods = {
				EHttpMethod.GET }, required = false, description =
				"Optional parameter that controls whether only repository log \t" +
						"entries are returned where the current user was the committer. This defaults to false."),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogRangeService.BRANCHES_PARAMETER_NAME, methods = {
				EHttpMethod.GET }, required = false, description = "List of branches that should be considered when retrieving the commits."
						+ " If no commits are provided at most one branch must be provided. Defaults to the default branch if no branches are provided."),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogRangeService.INCLUDE_BRANCHES_IN_RESULT_PARAMETER_NAME, methods = {
				EHttpMethod.GET }, required = false, description = "whether or not the collected branches are also returned in the result.") })
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = RepositoryLogFilter.class)
public class RepositoryLogRangeService extends SolmeRioServiceBase {
	/**
	 * The default number of entries returned if no commit parameters are provided or
	 * only one of the commit parameters is provided.
	 */
	protected static final int DEFAULT_NUMBER_OF_ENTRIES = 10;

	/** @see RepositoryLogRangeService */
	protected static final String NUMBER_OF_ENTRIES_PARAMETER = "numberOfEntries";

	/**
	 * Start/end commit parameter names used in the URL to the web service.
	 * 
	 * @see RepositoryLogRangeService
	 */
	protected static final String START_COMMIT_PARAMETER_NAME = "startCommit";

	/** @see #START_COMMIT_PARAMETER_NAME */
	protected static final String END_COMMIT_PARAMETER_NAME = "endCommit";

	/** Whether start/end commit should be included. */
	protected static final String INCLUDE_BOUNDS_PARAMETER_NAME = "includeBounds";

	/** Branches to be considered */
	protected static final String BRANCHES_PARAMETER_NAME = "branches";

	/** Whether the considered branches should be returned in the result. */
	protected static final String INCLUDE_BRANCHES_IN_RESULT_PARAMETER_NAME = "includeBranchesInResult";

	/** The branches specified in the request. */
	private final Set<String> branchesToConsider = new HashSet<>();

	/** Whether start/end commit should be included. */
	private boolean includeBounds;

	/** The number of requested log entries. */
	private int numberOfEntries;

	/** Start- and end commit as extracted from the url. */
	private CommitDescriptor startCommit, endCommit;

	private UserAliasLookup userAliasLookup;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);

		startCommit = getCommitForParameter(query, START_COMMIT_PARAMETER_NAME);
		endCommit = getCommitForParameter(query, END_COMMIT_PARAMETER_NAME);

		includeBounds = query.getBooleanParameter(INCLUDE_BOUNDS_PARAMETER_NAME);
		numberOfEntries = query.getIntParameter(NUMBER_OF_ENTRIES_PARAMETER, DEFAULT_NUMBER_OF_ENTRIES);

		determineBranches(query);

		if (branchesToConsider.isEmpty()) {
			getLogger().warn("The project does not seem to have any content (yet).");
			return serializeObjectToHttp(Collections.emptyList(), query);
		}

		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<RepositoryLogEntry> filteredLogEntries = postProcess(performQuery(query));

		if (query.getBooleanParameter(INCLUDE_BRANCHES_IN_RESULT_PARAMETER_NAME)) {
			return serializeObjectToHttp(
					new RepositoryLogEntriesWithBranches(filteredLogEntries, branchesToConsider), query);
		}
		return serializeObjectToHttp(postProcess(filteredLogEntries), query);
	}

	/**
	 * Determines the branches that should be considered for the commits and
	 * specified in the request.
	 */
	private void determineBranches(HttpQuery query) throws ServiceException {
		if (endCommit != null) {
			branchesToConsider.add(endCommit.getBranchName());
		} else if (startCommit != null) {
			branchesToConsider.add(startCommit.getBranchName());
		}

		List<String> additionalBranches;
		if (query.getMethod() == EHttpMethod.POST) {
			String[] branches = parseObjectFromHttp(query, String[].class);
			additionalBranches = Arrays.asList(branches);
		} else {
			additionalBranches = query.getStringListParameter(BRANCHES_PARAMETER_NAME);
		}

		if (additionalBranches != null) {
			branchesToConsider.addAll(additionalBranches);
		}

		if (branchesToConsider.isEmpty()) {
			try {
				branchesToConsider
						.add(openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName());
			} catch (StorageException e) {
				// There was most likely a problem with the database, print a warning
				getLogger().warn(e);
			}
		}
	}

	/**
	 * Parses a commit descriptor from the url with the given parameter name.
	 */
	private CommitDescriptor getCommitForParameter(HttpQuery query, String parameterName)
			throws BadRequestException, StorageException {
		String commitParameter = query.getStringParameter(parameterName);
		if (commitParameter == null) {
			return null;
		}
		return parseCommit(commitParameter);
	}

	/**
	 * Returns a hash set of all timestamps that should be filtered.
	 */
	private HashSet<String> getFilteredRevisions() throws StorageException {
		HashSet<String> filteredRevisions = new HashSet<>();
		for (RevisionAnalysisProgress progress : openProjectIndex(AnalysisProgressIndex.class, null).getProgress()) {
			filteredRevisions.add(Long.toString(progress.getCommit().getTimestamp()));
		}
		return filteredRevisions;
	}

	/**
	 * Creates a commit filter based on the request parameters in the query.
	 */
	private ICommitFilter<RepositoryLogEntry> getCommitFilter(HttpQuery query, UserAliasLookup userAliasLookup)
			throws StorageException {
		String usersString = query.getStringParameter(RepositoryLogFilter.FILTER_USERS_PARAMETER);
		Set<String> users = new HashSet<>();
		if (usersString != null) {
			users.addAll(Arrays.asList(usersString.split(",")));
		}
		FindingChurnCountIndex findingChurnCountIndex = openProjectIndex(FindingChurnCountIndex.class, null);
		CommitAlertIndex commitAlertsIndex = openProjectIndex(CommitAlertIndex.class, null);

		RepositoryLogFilter filter = new RepositoryLogFilter(getFilteredRevisions(), findingChurnCountIndex,
				commitAlertsIndex, users, userAliasLookup);
		boolean privacyAware = query.getBooleanParameter("privacy-aware");
		filter.setFilteringOptions(query);
		filter.setPrivacyRelatedFilteringInfo(privacyAware, getGlobalStorageSystem(), getPermissions(),
				getUser());
		return new BranchCollectingFilter<RepositoryLogEntry>(branchesToConsider, filter,
				openCommitDescriptorIndex());
	}

	/**
	 * Adds parent commits and resolves user names.
	 */
	protected List<RepositoryLogEntry> postProcess(List<RepositoryLogEntry> results) throws StorageException {
		List<CommitDescriptor> commits = CollectionUtils.map(results, entry -> entry.getCommit());
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> parentedCommits = commitDescriptorIndex.getCommits(commits);
		for (int i = 0; i < results.size(); i++) {
			if (parentedCommits.get(i) != null) {
				results.get(i).setCommit(parentedCommits.get(i));
			}
		}
		return UserResolveUtils.resolveRepositoryLogEntryUsers(results, userAliasLookup);
	}

	/**
	 * Requests the repository log entries from a {@link RepositoryLogIndex}.
	 */
	private List<RepositoryLogEntry> performQuery(HttpQuery query) throws StorageException, AssertionError {
		RepositoryLogIndex index = openProjectIndex(RepositoryLogIndex.class, null);
		ICommitFilter<RepositoryLogEntry> filter = getCommitFilter(query, userAliasLookup);
		if (endCommit != null && startCommit != null) {
			return CommitAssociationIndexUtils.obtainEntriesBetween(getStartCommitWithBounds(), getEndCommitWithBounds(),
					(ICommitAssociationIndex) index, filter);
		}
		if (endCommit != null) {
			return CommitAssociationIndexUtils.obtainEntriesOlder(numberOfEntries, getEndCommitWithBounds(),
					(ICommitAssociationIndex) index, filter);
		}
		if (startCommit != null) {
			return CommitAssociationIndexUtils.obtainEntriesNewer(numberOfEntries, getStartCommitWithBounds(),
					(ICommitAssociationIndex) index, filter);
		}
		return CommitAssociationIndexUtils.obtainEntriesOlder(numberOfEntries,
				new CommitDescriptor(branchesToConsider.iterator().next(), index.getNewestTimestamp() + 1),
				(ICommitAssociationIndex) index, filter);
	}

	/**
	 * The end commit descriptor for the database query. If the bounds are included
	 * the commit needs to be incremented by one for the query to return the bounds.
	 */
	private CommitDescriptor getEndCommitWithBounds() {
		if (includeBounds && !endCommit.isHeadCommit()) {
			return endCommit.cloneWithIncrementedTimestamp();
		}
		return endCommit;
	}

	/**
	 * The start commit descriptor for the database query. If the bounds are included
	 * the commit needs to be decremented by one for the query to return the bounds.
	 */
	private CommitDescriptor getStartCommitWithBounds() {
		if (includeBounds && startCommit.getTimestamp() != 0) {
			return startCommit.cloneWithDecrementedTimestamp();
		}
		return startCommit;
	}

	@ExportToJavaScript
	public static class RepositoryLogEntriesWithBranches {
		private final List<RepositoryLogEntry> logEntries;

		private final Set<String> branches;

		public RepositoryLogEntriesWithBranches(List<RepositoryLogEntry> logEntries, Set<String> branches) {
			this.logEntries = logEntries;
			this.branches = branches;
		}

		public List<RepositoryLogEntry> getLogEntries() {
			return logEntries;
		}

		public Set<String> getBranches() {
			return branches;
		}
	}
}
