package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base resource for requesting findings IDs that shall be blacklisted. */
@ASolmeRioService(id = "finding-blacklist", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) blacklisted findings by ID.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String[], a list of elements or one element", description = "If this service is called without arguments, the names of all available elements are returned. In case the boolean parameter detail is set, all elements are returned." + "If the service is followed by a slash and the element name, the named element is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'.", description = "Deletes the element provided as parameter after a slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.", description = "Updates the element provided as parameter after a slash." + " The new element must be provided in the body of the method call. If the element with the name did not yet exist, if will be created.") })
public class FindingBlacklistService extends SolmeRioServiceBase {

	// Set by openIndexes at the start of every request and read by the handlers afterwards.
	private FindingBlacklistIndex blacklistIndex;

	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The timestamp stored in the commit info if it wasn't initialized properly. */
	private static final int INVALID_TIMESTAMP = -1;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read access is required for every method; PUT and DELETE also check the blacklist edit
		// permission below. The indexes are opened first because the handlers read them from
		// fields.
		getPermissions().checkReadCurrentProject();
		openIndexes(query);
		String target = query.getTarget();
		// a missing target signals that we should list all available elements
		if (StringUtils.isEmpty(target)) {
			return processGetAllQuery(query);
		}

		// One leading slash is removed, then IDs are split on commas with optional surrounding
		// whitespace: "/a , b,c" yields ["a", "b", "c"].
		String[] findingIds = StringUtils.stripPrefix(target, "/").split("\\s*,\\s*");
		switch (query.getMethod()) {
		case GET:
			// GET accepts exactly one ID, while PUT and DELETE act on all listed IDs in a single
			// commit.
			if (findingIds.length != 1) {
				throw new BadRequestException("Expecting exactly one finding ID as target");
			}
			return serializeObjectToHttp(getBlacklistInfo(findingIds[0]), query);
		case PUT:
			getPermissions().checkEditBlacklist();
			blacklistFindings(findingIds, query);
			return SUCCESS;
		case DELETE:
			getPermissions().checkEditBlacklist();
			unblacklistFindings(findingIds, query);
			return SUCCESS;
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Processes the query, when no target is specified. */
	private HttpResult processGetAllQuery(HttpQuery query)
			throws ServiceException, StorageException, MethodNotSupportedException {
		if (query.getMethod() != EHttpMethod.GET) {
			throw new MethodNotSupportedException(query);
		}

		getPermissions().checkReadCurrentProject();
		if (query.getBooleanParameter("detail")) {
			return serializeObjectToHttp(getAllBlacklistedFindings(), query);
		}
		return serializeObjectToHttp(getAllBlacklistedFindingIds(), query);
	}

	/** Opens the indexes with the history option of the query. */
	@SuppressWarnings("unchecked")
	private void openIndexes(HttpQuery query) throws StorageException, BadRequestException {
		blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(query));
		trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class, determineHistoryOption(query));
	}

	/** Returns the branchname from the "t" parameter of the query. If not existing returns the branch name of the currently configured branch. */
	private String getBranchName(HttpQuery query) throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();
		// Only the first value of "t" is used, and its branch decides where the blacklist commit
		// is written.
		if (parameters.containsKey("t")) {
			return parseCommit(parameters.get("t")[0]).getBranchName();
		}
		return getDefaultBranchName();
	}

	/** Get a single blacklisted element. */
	private FindingBlacklistInfo getBlacklistInfo(String elementName) throws StorageException {
		FindingBlacklistInfo info = blacklistIndex.getValue(elementName);
		if (info == null) {
			return null;
		}
		// The stored info is wrapped with a user alias lookup over global storage. An unknown ID
		// yields null.
		return new UserResolvedFindingBlacklistInfo(info,
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/** Get a list of all blacklisted IDs. */
	private String[] getAllBlacklistedFindingIds() throws StorageException {
		return blacklistIndex.getAllEntries().extractFirstList().toArray(new String[0]);
	}

	/** Get a list of all blacklisted findings. */
	private FindingBlacklistInfo[] getAllBlacklistedFindings() throws StorageException {
		return blacklistIndex.getAllEntries().extractSecondList().toArray(new FindingBlacklistInfo[0]);
	}

	/** Remove a list of IDs from the blacklist. */
	private void unblacklistFindings(String[] findingIds, HttpQuery query) throws StorageException, BadRequestException {
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		for (String findingId : findingIds) {
			// One removal event per ID, each recording the current user and the finding's path.
			blacklistEvents.add(
					FindingBlacklistEvent.createRemovedEvent(findingId, getUser().getUsername(),
							getFindingPath(findingId)));
		}
		createBlackListCommitAndSchedule(query, blacklistEvents);
	}

	/** Blacklist a list of IDs. The body of the query should contain the {@link FindingBlacklistInfo}. */
	private void blacklistFindings(String[] findingIds, HttpQuery query)
			throws StorageException, ServiceException {
		FindingBlacklistInfo blacklistInfo = parseObjectFromHttpWithNullCheck(query, FindingBlacklistInfo.class);
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		for (String findingId : findingIds) {
			// The request body's info is cloned once per ID so that each event carries its own
			// finding ID.
			blacklistEvents.add(
					FindingBlacklistEvent.createAddedEvent(findingId,
							blacklistInfo.cloneWithNewFindingId(findingId), getUser().getUsername(),
							getFindingPath(findingId)));
		}
		createBlackListCommitAndSchedule(query, blacklistEvents);
	}

	/** Creates a blacklist commit for the given events and schedules the change retriever. */
	private void createBlackListCommitAndSchedule(HttpQuery query, List<FindingBlacklistEvent> blacklistEvents)
			throws BadRequestException, StorageException {
		String branchName = getBranchName(query);

		// The branch must already have a commit; otherwise the request is rejected before the lock
		// is taken.
		Optional<ParentedCommitDescriptor> latestCommit = openCommitDescriptorIndex().getLatestCommitForBranch(branchName);
		if (!latestCommit.isPresent()) {
			throw new BadRequestException("Performing blacklisting on unknown branch: " + branchName);
		}

		// The lock spans choosing the timestamp and writing the staging commit, so two concurrent
		// requests cannot both find the same timestamp free. It is keyed by the class name, so
		// every blacklist write using this provider is serialized.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(FindingBlacklistService.class.getSimpleName());
		lock.lock();
		try {
			long timestamp = determineTimestamp(branchName);
			FindingBlacklistCommit findingBlacklistCommit = new FindingBlacklistCommit(
					new CommitDescriptor(branchName, timestamp), blacklistEvents);
			storeFindingBlacklistCommitAndScheduleChangeRetriever(findingBlacklistCommit);
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Determines a timestamp for the writing of the blacklist. It uses the later of the analysis head timestamp of
	 * the given branch and the latest blacklist timestamp, or the current time if neither exists. If the timestamp
	 * is already used, this method returns the next unused timestamp.
	 */
	private long determineTimestamp(String branchName) throws StorageException {
		String branchNameForExternalUploads = branchName;
		// The latest blacklist commit and the free timestamp of the default branch are looked up
		// under this artificial name, matching the artificial branch name that staging commits are
		// stored under. The analysis head below still uses the real branch name.
		if (branchName.equals(getDefaultBranchName())) {
			branchNameForExternalUploads = "##ext-main-branch##";
		}
		// Both sources return -1 when absent, so max picks whichever exists. For example, an
		// analysis head at 1000 and a latest blacklist at 1200 give 1200. Since a staging commit
		// at 1200 exists, the result becomes 1201.
		long timestamp = Math.max(getAnalysisHeadTimestamp(branchName), getLatestBlacklistTimestamp(branchNameForExternalUploads));
		if (timestamp == INVALID_TIMESTAMP) {
			// neither an analysis state nor a blacklist commit exists, so fall back to the current time
			timestamp = DateUtils.getNow().getTime();
		}
		return findNextUnusedTimestamp(branchNameForExternalUploads, timestamp);
	}

	/**
	 * @return the head index timestamp of the given branch
	 */
	private long getAnalysisHeadTimestamp(String branchName) throws StorageException {

		BranchAnalysisStateIndex analysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, /*historyAccessOption= */ null);
		AnalysisState analysisState = analysisStateIndex.getAnalysisState(branchName);
		if (analysisState != null) {
			return analysisState.getTimestamp();
		}
		// if there is no analysis state yet, we return an invalid timestamp
		return INVALID_TIMESTAMP;
	}

	/**
	 * @param branchName the branch for which the latest timestamp will be retrieved
	 * @return the timestamp of the latest entry in the blacklist. If this is the first blacklisted finding
	 * it will return the invalid timestamp.
	 */
	private long getLatestBlacklistTimestamp(String branchName) throws StorageException {
		FindingBlacklistStagingIndex findingBlacklistIndex = openProjectIndex(FindingBlacklistStagingIndex.class,
				HistoryAccessOption.readHead(branchName));
		// Read at the branch head, so this is the most recent blacklist commit staged on it.
		FindingBlacklistCommit headCommit = findingBlacklistIndex.getCommitInfo();

		// if we have no such info, we return an invalid timestamp
		if (headCommit != null) {
			return headCommit.getTimestamp();
		}
		return INVALID_TIMESTAMP;
	}

	/** Get first unused (projectID,branchname,timestamp) tuple for blacklist updates, so that existing entries in
	 * the staging index are not overwritten. */
	private long findNextUnusedTimestamp(String branchName, long timestamp) throws StorageException {
		IStore blacklistStagingStore = openStoreInProject("finding-blacklist-staging",
				FindingBlacklistStagingIndex.class);

		// Steps one millisecond at a time until no staging commit exists for this branch and
		// timestamp, so existing entries are never overwritten.
		while (BranchedStoreUtils.commitExists(
				BranchedStoreUtils.createCommitName(branchName, timestamp), blacklistStagingStore)) {

			timestamp++;
		}

		return timestamp;
	}

	/** Updates {@link FindingBlacklistStagingIndex} and schedules the change retriever. */
	private void storeFindingBlacklistCommitAndScheduleChangeRetriever(FindingBlacklistCommit findingBlacklistCommit)
			throws StorageException {
		// map the commit to the artificial branch name used for external uploads
		CommitDescriptor artificialCommit = ExternalUploadUtils
				.resolveNormalToArtificialBranchName(findingBlacklistCommit.getCommit(), getDefaultBranchName());
		FindingBlacklistStagingIndex blacklistStagingIndex = openProjectIndex(
				FindingBlacklistStagingIndex.class,
				HistoryAccessOption
						.readHeadWriteTimestamp(artificialCommit.getBranchName(), artificialCommit.getTimestamp()));
		// The commit info is stored before the retriever is scheduled, so the triggered run finds
		// it.
		blacklistStagingIndex.setCommitInfo(findingBlacklistCommit);
		scheduleChangeRetriever();
	}

	/** Schedules the blacklist change retriever. */
	private void scheduleChangeRetriever() throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		// The trigger is registered for the current project under the retriever's simple class
		// name.
		workerIndex.getExternalSchedulingAccess().insertExternallyStartedTrigger(getServiceInfo().getProjectName(),
				FindingBlacklistChangeRetriever.class.getSimpleName());
	}

	/**
	 * @return the uniformPath of the normalized path of the {@link TrackedFinding} with
	 * the given ID in the {@link TrackedFindingsByIdIndex} index, or null if the index holds no such finding.
	 */
	private String getFindingPath(String findingId)
			throws StorageException {
		TrackedFinding finding = trackedFindingsByIdIndex.getValue(findingId);
		if (finding == null) {
			return null;
		}
		return finding.getLocation().getUniformPath();
	}
}
