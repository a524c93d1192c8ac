/*
 * Serves a project-scoped GET request that builds the history of one method, found by its file
 * path and character offsets at a commit. It loads the method's record at that commit, then
 * recursively follows earlier versions on the same branch. For each version that was added,
 * modified, renamed, moved or branched, it emits a change entry. It also emits at most one TESTED
 * entry per test partition, covering the time window in which that version was current. The
 * request's alias lookup and repository log index are kept in fields: they are set before the walk
 * and read while entries are built. Results are returned in a descending sorted set.
 */
package com.melnevo.service.testgap.method_history;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Returns the method history entries including changes, renamings or movements
 * and points in time where method has been tested. See
 * {@link MethodHistoryEntry} for details on the returned json structure.
 */
@ASolmeRioService(id = MethodHistoryService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the method history entries including changes, renamings or movements and points in time where method has been tested.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<UserResolvedMethodHistoryEntry>", description = "The method for which "
		+ "the method history should be returned is identified by its uniform path, its"
		+ " character-based start and end offset and a optionally a commit that holds "
		+ "for which branch the history should be generated and until when.")
@ASolmeRioServiceParameterDocs(
		{@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be "
				+ "used to pass a timestamp giving the time (in milliseconds since 1970) for "
				+ "which the data should be provided. This can optionally be prefixed by the name "
				+ "of the branch, followed by a colon.", required = false),
				@ASolmeRioServiceParameterDoc(name = MethodHistoryService.START_OFFSET_PARAMETER_NAME, description = "The "
						+ "character-based offset in file on which the method starts (at the specified time).", required = true),
				@ASolmeRioServiceParameterDoc(name = MethodHistoryService.END_OFFSET_PARAMETER_NAME, description = "The "
						+ "character-based offset in file on which the method ends (at the specified time).", required = true),
				@ASolmeRioServiceParameterDoc(name = "excludeExternalUploads", description = "Whether to exclude external uploads (e.g. coverage uploads) from the result.")})
public class MethodHistoryService extends SolmeRioServiceBase {

	/**
	 * Name under which this service is registered.
	 */
	public static final String SERVICE_NAME = "method-history";

	/** Name of the start offset parameter. */
	public static final String START_OFFSET_PARAMETER_NAME = "startOffset";

	/** Name of the end offset parameter. */
	public static final String END_OFFSET_PARAMETER_NAME = "endOffset";

	// Opened in collectMethodHistoryEntries before the history walk starts, and read by every
	// later repository log lookup in this class, so the walk must not run before it is set.
	private RepositoryLogIndex repositoryLogIndex;

	// Created anew at the start of each process call and handed to every entry builder, which
	// turns commit authors into users with it.
	private UserAliasLookup userAliasLookup;

	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, BadRequestException, StorageException {
		// The two offsets locate the method, so both are demanded before any index is opened.
		query.requireParameter(START_OFFSET_PARAMETER_NAME);
		query.requireParameter(END_OFFSET_PARAMETER_NAME);

		boolean excludeExternalUploads = query.getBooleanParameter("excludeExternalUploads");

		String uniformPath = query.getTarget();
		CommitDescriptor commit = getCommitFromQuery(query);

		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		OffsetBasedRegion region = new OffsetBasedRegion(
				query.getIntParameter(START_OFFSET_PARAMETER_NAME, 0),
				query.getIntParameter(END_OFFSET_PARAMETER_NAME, 0)
		);

		try {
			// Any test-gap or index failure below is wrapped in the catch at the end of this
			// block.
			SortedSet<UserResolvedMethodHistoryEntry> entries = collectMethodHistoryEntries(uniformPath, commit, region);

			if (excludeExternalUploads) {
				// A fresh descending set is filled from the filtered entries so the response keeps
				// the same reversed ordering as the unfiltered result; only entries whose
				// repository identifier equals "external analysis" are dropped.
				SortedSet<UserResolvedMethodHistoryEntry> result = new TreeSet<UserResolvedMethodHistoryEntry>().descendingSet();
				result.addAll(CollectionUtils.filter(
						entries, entry -> !entry.getRepositoryIdentifier().equals("external analysis")
				));
				return serializeObjectToHttp(result, query);
			} else {
				return serializeObjectToHttp(entries, query);
			}

		} catch (SolmeRioException e) {
			// Index failures reach the caller as an internal service error, with the original
			// exception kept as its cause.
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	private SortedSet<UserResolvedMethodHistoryEntry> collectMethodHistoryEntries(String uniformPath,
																				  CommitDescriptor commit,
																				  OffsetBasedRegion region)
			throws StorageException, BadRequestException, AssertionError, SolmeRioException {
		// Architecture artifact paths are mapped to the plain path with the prefix removed, and
		// that stripped path is used for the whole walk.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		MethodInfo methodInfo = getMethodInfoAtCommit(uniformPath, region, commit);
		// A region that matches no method record at the commit is treated as a client error.
		if (methodInfo == null) {
			throw new BadRequestException("No method found for given region.");
		}

		// Must happen before addMethodHistoryEntries, which reads this field for change entries
		// and test uploads.
		repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// descendingSet reverses the entries' natural ordering; entries that compare as equal
		// collapse into one.
		SortedSet<UserResolvedMethodHistoryEntry> entries = new TreeSet<UserResolvedMethodHistoryEntry>().descendingSet();
		// The query commit's timestamp becomes the upper end of the newest version's test window.
		addMethodHistoryEntries(uniformPath, region, commit.getBranchName(), commit.getTimestamp(), methodInfo,
				entries);
		return entries;
	}

	private void addMethodHistoryEntries(String uniformPath,
										 OffsetBasedRegion region,
										 String branchName,
										 long lookForTestsUntil,
										 MethodInfo methodInfo,
										 SortedSet<UserResolvedMethodHistoryEntry> entries)
			throws AssertionError, SolmeRioException {
		// The pair holds the previous version's commit and its index key, from which its path and
		// region are decoded below.
		Pair<CommitDescriptor, String> predecessorInBranch = methodInfo.extractPredecessorInBranch(branchName);
		String predecessorInBranchKey = "";
		MethodInfo predecessorInBranchMethodInfo = null;
		// Exclusive lower bound of the test window; 0 places no lower bound on positive
		// timestamps.
		long lookForTestsSince = 0;

		if (predecessorInBranch != null) {
			predecessorInBranchKey = predecessorInBranch.getSecond();
			// Can yield null when the key has no record at that commit; the walk then ends after
			// this version, which is classed as added or branched.
			predecessorInBranchMethodInfo = getMethodInfoAtCommit(
					MethodInfoIndex.getUniformPath(predecessorInBranchKey),
					MethodInfoIndex.getRegion(predecessorInBranchKey), predecessorInBranch.getFirst()
			);

			// This version's tests start after the commit that produced this version.
			lookForTestsSince = methodInfo.getLastInfoUpdateCommit().getTimestamp();
		} else {
			// Without an in-branch predecessor, tests read as of this version's last update commit
			// are collected first with no lower bound; the type is then never UNCHANGED, so the
			// call further down always covers the time after that commit.
			entries.addAll(getTestInfoEntries(
					uniformPath, region, branchName, lookForTestsSince, methodInfo.getLastInfoUpdateCommit()
							.getTimestamp(),
					methodInfo
			));

			lookForTestsSince = methodInfo.getLastInfoUpdateCommit().getTimestamp();
		}

		// Example: predecessor last changed at 400 and this version at 700 gives MODIFIED; equal
		// values give UNCHANGED.
		EMethodChangeType methodChangeType = getMethodChangeType(methodInfo, predecessorInBranchMethodInfo);

		// The short-circuit matters: methodRenamedOrMoved runs only for UNCHANGED, which implies
		// both predecessor values are non-null.
		if (methodChangeType != EMethodChangeType.UNCHANGED || methodRenamedOrMoved(
				uniformPath, methodInfo, predecessorInBranch, predecessorInBranchMethodInfo
		)) {
			addTestAndRepoChangeMethodHistoryEntries(
					uniformPath, region, branchName, lookForTestsUntil, methodInfo, entries,
					predecessorInBranch, predecessorInBranchMethodInfo, lookForTestsSince,
					methodChangeType
			);

			// The older version's window now ends where this one began. An unchanged, unrenamed,
			// unmoved version keeps the bound, so its tests fall into the window of the next older
			// version that gets an entry.
			lookForTestsUntil = lookForTestsSince;
		}

		// One version back per call; recursion stops at the first version whose in-branch
		// predecessor cannot be resolved.
		if (predecessorInBranchMethodInfo != null) {
			addMethodHistoryEntries(
					MethodInfoIndex.getUniformPath(predecessorInBranchKey),
					MethodInfoIndex.getRegion(predecessorInBranchKey),
					branchName, lookForTestsUntil, predecessorInBranchMethodInfo, entries
			);
		}
	}

	// For one version, adds its tests newer than lookForTestsSince and read as of
	// lookForTestsUntil, one change entry for its last update commit, and for branched versions a
	// branch origin entry.
	private void addTestAndRepoChangeMethodHistoryEntries(String uniformPath,
														  OffsetBasedRegion region,
														  String branchName,
														  long lookForTestsUntil,
														  MethodInfo methodInfo,
														  SortedSet<UserResolvedMethodHistoryEntry> entries,
														  Pair<CommitDescriptor, String> predecessorInBranch,
														  MethodInfo predecessorMethodInfo,
														  long lookForTestsSince,
														  EMethodChangeType methodChangeType)
			throws SolmeRioException, StorageException {
		// Get test infos and add them
		entries.addAll(
				getTestInfoEntries(uniformPath, region, branchName, lookForTestsSince, lookForTestsUntil, methodInfo));

		// Get the repository log
		RepositoryLogEntry commitDetails = repositoryLogIndex.getEntry(methodInfo.getLastInfoUpdateCommit());

		// Add a repo change entry
		entries.add(createMethodHistoryEntry(
				uniformPath, region,
				methodInfo, predecessorInBranch, predecessorMethodInfo, methodChangeType, commitDetails
		));

		addBranchExternMethodOrigin(methodInfo, entries, methodChangeType);
	}

	private void addBranchExternMethodOrigin(MethodInfo methodInfo,
											 SortedSet<UserResolvedMethodHistoryEntry> entries,
											 EMethodChangeType methodChangeType) throws StorageException {
		// Only branched versions get an origin entry; it uses the first calculated predecessor and
		// the log entry of the first predecessor commit.
		if (methodChangeType == EMethodChangeType.BRANCHED_MODIFIED || methodChangeType == EMethodChangeType.BRANCHED_UNCHANGED) {
			AssociatedMethodInfo branchExternMethodOrigin = methodInfo.calculatePredecessors(getProjectStorageSystem())
					.get(0);

			entries.add(createMethodHistoryEntry(branchExternMethodOrigin.getUniformPath(), branchExternMethodOrigin.getAssociatedRegion(),
					branchExternMethodOrigin, null, null, EMethodChangeType.BRANCH_ORIGIN,
					repositoryLogIndex.getEntry(methodInfo.extractFirstPredecessorCommit().get())));
		}
	}

	private UserResolvedMethodHistoryEntry createMethodHistoryEntry(String uniformPath,
																	OffsetBasedRegion region,
																	MethodInfo methodInfo,
																	Pair<CommitDescriptor, String> predecessorInBranch,
																	MethodInfo predecessorMethodInfo,
																	EMethodChangeType methodChangeType,
																	RepositoryLogEntry commitDetails)
			throws StorageException {
		// The start line is derived from the file text at the version's last update commit, the
		// content the offsets refer to.
		int startLine = getLineBasedRegion(uniformPath, region,
				methodInfo.getLastInfoUpdateCommit()).getStart();
		// Dummy predecessor commits are left out of the parent list.
		ParentedCommitDescriptor commit = new ParentedCommitDescriptor(methodInfo.getLastInfoUpdateCommit(),
				CollectionUtils.filter(methodInfo.extractPredecessorCommits(),
						parentCommit -> !MethodInfo.isDummyCommit(parentCommit)));

		// These types have no in-branch predecessor to name, so no origin is set, which is why the
		// BRANCH_ORIGIN call can pass nulls. MODIFIED and renamed or moved UNCHANGED entries take
		// origin path and name from the predecessor, which is non-null for those types.
		if (methodChangeType == EMethodChangeType.ADDED || methodChangeType == EMethodChangeType.BRANCHED_MODIFIED
				|| methodChangeType == EMethodChangeType.BRANCHED_UNCHANGED || methodChangeType == EMethodChangeType.BRANCH_ORIGIN) {
			return new UserResolvedMethodHistoryEntryBuilder(commit, uniformPath, region,
					startLine, methodInfo.getMethodName(),
					commitDetails, methodChangeType).build(userAliasLookup);

		} else {
			return new UserResolvedMethodHistoryEntryBuilder(commit, uniformPath, region,
					startLine, methodInfo.getMethodName(),
					commitDetails, methodChangeType).setOriginPath(
					MethodInfoIndex.getUniformPath(predecessorInBranch.getSecond())).setOriginMethodName(
					predecessorMethodInfo.getMethodName()).build(userAliasLookup);
		}
	}

	private static boolean methodRenamedOrMoved(String uniformPath, MethodInfo methodInfo,
												Pair<CommitDescriptor, String> predecessorInBranch,
												MethodInfo predecessorMethodInfo) {
		// A rename is a name change and a move is a path change in the predecessor key; regions
		// are not compared.
		boolean methodWasRenamed = !predecessorMethodInfo.getMethodName().equals(methodInfo.getMethodName());

		boolean methodWasMoved = !(MethodInfoIndex.getUniformPath(predecessorInBranch.getSecond()).equals
				(uniformPath));

		return methodWasRenamed || methodWasMoved;
	}

	private List<UserResolvedMethodHistoryEntry> getTestInfoEntries(String uniformPath,
																	OffsetBasedRegion region,
																	String branchName, long lookForTestsSince,
																	long lookForTestsUntil,
																	MethodInfo methodInfo) throws SolmeRioException {
		// Test uploads are looked up in the repository log first on this branch, then on the
		// branch of the first predecessor commit, if there is one.
		List<String> branchesMayContainTestUpload = new ArrayList<String>();
		branchesMayContainTestUpload.add(branchName);
		methodInfo.extractFirstPredecessorCommit().ifPresent(
				commit -> branchesMayContainTestUpload.add(commit.getBranchName()));

		return getMethodTestInfo(lookForTestsSince, lookForTestsUntil, branchName,
				MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region), methodInfo.getMethodName(),
				branchesMayContainTestUpload);
	}

	private static EMethodChangeType getMethodChangeType(MethodInfo methodInfo,
														 MethodInfo predecessorInBranchMethodInfo) {
		// Dummy commits do not count as predecessors.
		boolean hasPredecessorInAnyBranch = methodInfo.getPredecessorCommitsWithKeys().stream()
				.filter(predecessor -> !MethodInfo.isDummyCommit(predecessor.getFirst())).count() > 0;

		if (hasPredecessorInAnyBranch && predecessorInBranchMethodInfo == null) {
			// Example: last changed at 500 with last update commit at 500 means that commit
			// changed the method (BRANCHED_MODIFIED); last changed at 300 means it arrived
			// unchanged.
			if (methodInfo.getLastChangedTimestamp() == methodInfo.getLastInfoUpdateCommit().getTimestamp()) {
				return EMethodChangeType.BRANCHED_MODIFIED;
			} else {
				return EMethodChangeType.BRANCHED_UNCHANGED;
			}
		} else if (predecessorInBranchMethodInfo == null) {
			return EMethodChangeType.ADDED;
		} else if (methodInfo.getLastChangedTimestamp() != predecessorInBranchMethodInfo.getLastChangedTimestamp()) {
			return EMethodChangeType.MODIFIED;
		} else {
			return EMethodChangeType.UNCHANGED;
		}
	}

	private MethodInfo getMethodInfoAtCommit(String uniformPath, OffsetBasedRegion region,
											 CommitDescriptor commit) throws StorageException {
		// Read as of the commit's branch and timestamp, so the lookup sees the method as it was
		// then.
		MethodInfoIndex methodElementHistoryStore = openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return methodElementHistoryStore.getMethodInfo(uniformPath, region);
	}

	/**
	 * Get a list of {@link UserResolvedMethodHistoryEntry} for every test partition that contains a test for the
	 * current method when this method existed at the given timestamp.
	 *
	 * @param startTimestamp            Only return test infos that are more recent than this timestamp
	 * @param endTimestamp              Only return test infos that are older than this timestamp
	 * @param branchName                Branch for which the test data has been uploaded
	 * @param key                       The {@link MethodInfoIndex} key (path and region) of the method to get test infos for
	 * @param methodName                The human-readable name of the method to put in the {@link MethodHistoryEntry}
	 * @param branchesMayContainTestUploads Branches that may contain the test
	 * @return See "get" description
	 */
	private List<UserResolvedMethodHistoryEntry> getMethodTestInfo(long startTimestamp, long endTimestamp,
																   String branchName, String key, String methodName,
																   List<String> branchesMayContainTestUploads)
			throws SolmeRioException {
		List<UserResolvedMethodHistoryEntry> result = new ArrayList<>();

		// Partitions come from the branch head, not from endTimestamp.
		List<String> partitions = getAllPartitions(branchName);
		// Both indexes below are read as of endTimestamp, which caps the window from above.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branchName, endTimestamp);

		MethodLastTestedIndex testInfoIndex = openProjectIndex(
				MethodLastTestedIndex.class, historyAccess);

		Map<String, Long> latestTimestampByPartition =
				openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class,
						historyAccess).getPartitionToLastUpdateMap();

		List<AssociatedMethodTimestamp> testInfos = testInfoIndex.getTestInfosForPartitionsAndExactPath(partitions,
				MethodInfoIndex.getUniformPath(key), latestTimestampByPartition);

		OffsetBasedRegion region = MethodInfoIndex.getRegion(key);

		// Keeps tests whose region overlaps the method and whose timestamp is strictly after
		// startTimestamp.
		List<AssociatedMethodTimestamp> executedMethods = testInfos.stream().filter(
				info -> info.getAssociatedRegion().overlaps(region) && info.getTimestamp() > startTimestamp)
				.collect(Collectors.toList());

		// Newest first, so findFirst below picks each partition's latest test. Example: partition
		// p with tests at 300 and 200 and startTimestamp 100 yields one entry, at 300.
		Collections.sort(executedMethods, (e1, e2) -> Long.compare(e2.getTimestamp(), e1.getTimestamp()));

		for (String partition : partitions) {
			AssociatedMethodTimestamp executedMethod = executedMethods.stream()
					.filter(e -> e.getPartition().equals(partition))
					.findFirst()
					.orElse(null);

			if (executedMethod != null) {
				RepositoryLogEntry entry = getRepositoryLogEntryForTestUpload(branchesMayContainTestUploads,
						executedMethod.getTimestamp());
				// A test upload with no repository log entry on any candidate branch fails this
				// assertion.
				CCSMAssert.isNotNull(entry,
						"Could not find entry for test upload in the repository log for timestamp "
								+ executedMethod.getTimestamp() + ".");
				result.add(new UserResolvedMethodHistoryEntryBuilder(entry.getCommit(), executedMethod.getUniformPath(),
						region, 0, methodName,
						entry, EMethodChangeType.TESTED).setTestPartition(executedMethod.getPartition()).build(userAliasLookup));
			}
		}
		return result;
	}

	private RepositoryLogEntry getRepositoryLogEntryForTestUpload(List<String> branchesMayContainTestUploads,
																  long timestamp) throws StorageException {
		RepositoryLogEntry entry = null;
		// The first branch in list order that has an entry wins; null is returned when none does.
		for (String branch : branchesMayContainTestUploads) {
			entry = repositoryLogIndex.getEntry(new CommitDescriptor(branch, timestamp));
			if (entry != null) {
				return entry;
			}
		}
		return entry;
	}

	private List<String> getAllPartitions(String branchName) throws StorageException {
		MethodLastTestedIndex index = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readHead(branchName));
		// Copied into a mutable list.
		return new ArrayList<>(index.getPartitions());
	}

	private LineBasedRegion getLineBasedRegion(String uniformPath, OffsetBasedRegion region, CommitDescriptor commit)
			throws StorageException {
		// The "content" token element holds the file text at the given commit.
		TokenElementIndex tokenElementStore = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		TokenElementInfo tokenElement = tokenElementStore.getValue(uniformPath);

		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(tokenElement.getText());
		// Character offsets are converted to lines against that text.
		return LineOffsetUtils.convertToLineRegion(region, lineOffsetConverter);
	}

	private CommitDescriptor getCommitFromQuery(HttpQuery query) throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();

		if (!parameters.containsKey("t")) {
			// Without t, the default branch at Long.MAX_VALUE is used, which reads its newest
			// state.
			return new CommitDescriptor(getDefaultBranchName(), Long.MAX_VALUE);
		}

		// Only the first value of t is parsed.
		return parseCommit(parameters.get("t")[0]);
	}
}
