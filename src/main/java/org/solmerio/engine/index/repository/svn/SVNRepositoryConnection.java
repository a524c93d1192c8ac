package org.solmerio.engine.index.repository.svn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * This class uses the SVN client library SVNKit.
 */
public class SVNRepositoryConnection extends RepositoryConnectionBase {

	/** Name of the main branch. */
	static final String MAIN_BRANCH_NAME = "trunk";

	/** Name of the directory storing branches. */
	private static final String BRANCHES_DIR_NAME = "branches";

	/** The separator used both in SVN and for prefixing with branches. */
	private static final String SEPARATOR = "/";

	/** Maximum number of commits returned by a log query. */
	private static final int LOG_QUERY_SIZE = 200;

	/** The repository view. */
	private final ISvnRepositoryView repositoryView;

	/** The repository. */
	private final SVNRepository repository;

	/** The timestamp associated with the start revision. 0 if none is set. */
	private final long startTimestamp;

	/** The timestamp associated with the end revision. Long.MAX if none is set. */
	private final long endTimestamp;

	/** The logger. */
	private final ILogger logger;

	/**
	 * Constructor.
	 * 
	 * @param connectionIdentifier
	 *            the connectionIdentifier of this connection
	 */
	public SVNRepositoryConnection(String connectionIdentifier,
			String url,
			String userName, String password,
			IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			boolean enableExternals,
			IncludeExcludeAntPatternSupport externalsPatternSupport,
			IncludeExcludeRegexSupport branchPatternSupport,
			SvnLogCacheIndex logCacheIndex,
			ILogger logger) throws RepositoryException {
		super(connectionIdentifier, codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);
		// The repository must exist before the view is built, because createRepositoryView and the
		// first-log lookup below both read this field.
		repository = createRepository(url, userName, password);
		// The logger is passed in because the logger field is only assigned at the end of the
		// constructor.
		repositoryView = createRepositoryView(enableExternals,
				externalsPatternSupport, logCacheIndex, logger);
		long configuredStartTimestamp = getTimestampForDateOrRevision(
				startDateOrRevision, 0L);
		Optional<SVNLogEntry> firstLogEntry = SVNUtils.getFirstLogEntry(
				repository, configuredStartTimestamp);
		long repositoryStartTimestamp = firstLogEntry.orElseThrow(
				() -> new RepositoryException(
						"No commits found in repository "
								+ repository.getLocation().toString()))
				.getDate().getTime();
		// The effective start is never before the first commit found at or after the configured
		// start, so a date earlier than the repository's history is moved forward. If no commit is
		// found, the constructor throws.
		startTimestamp = Math.max(configuredStartTimestamp,
				repositoryStartTimestamp);
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision,
				Long.MAX_VALUE);
		this.logger = logger;
	}

	/** Factory method to create repository. */
	private static SVNRepository createRepository(String url, String userName,
			String password) throws RepositoryException {
		try {
			return SVNUtils.createRepository(url, userName, password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Factory method to create repository view. */
	private ISvnRepositoryView createRepositoryView(boolean enableExternals,
			IncludeExcludeAntPatternSupport externalsPatternSupport,
			SvnLogCacheIndex logCacheIndex, ILogger logger)
			throws RepositoryException {
		if (enableExternals) {
			return new ExternalsSvnRepositoryView(repository, this::isPathIncluded,
					this::canSubPathsBeIncluded, logCacheIndex,
					externalsPatternSupport, logger);
		}
		return new PlainSvnRepositoryView(repository, this::isPathIncluded,
				this::canSubPathsBeIncluded, logCacheIndex, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision)
			throws RepositoryException {
		return SVNUtils.convertRevisionToTimestamp(revision, repository);
	}

	/** {@inheritDoc} */
	@Override
	public void expandCommitTree(ICommitTree commitTree, ILogger logger)
			throws RepositoryException {

		Map<String, String> latestContainedRevisionByBranch = commitTree
				.getLatestContainedRevisionByBranch();

		Map<String, Long> latestContainedTimestampByBranch = buildLatestContainedTimestampByBranch(
				latestContainedRevisionByBranch);
		Map<String, Long> latestTimestampInRepoByBranch = determineLatestTimestampByBranch(
				latestContainedRevisionByBranch.keySet());
		OptionalLong nextScanTimestampOptional = determineNextScanTimestamp(
				latestContainedTimestampByBranch,
				latestTimestampInRepoByBranch);

		if (!nextScanTimestampOptional.isPresent()) {
			return;
		}
		long nextScanTimestamp = nextScanTimestampOptional.getAsLong();

		int maxLogSize = LOG_QUERY_SIZE;
		// an empty commit tree is only filled with a few entries at first
		if (latestContainedRevisionByBranch.isEmpty()) {
			maxLogSize = 2;
		}
		fillCommitTreeFromLog(commitTree, latestContainedTimestampByBranch,
				nextScanTimestamp, maxLogSize);
	}

	/**
	 * Maps each branch to the timestamp of its latest revision contained in the
	 * {@link ICommitTree}.
	 */
	private Map<String, Long> buildLatestContainedTimestampByBranch(
			Map<String, String> latestContainedRevisionByBranch)
			throws RepositoryException {
		Map<String, Long> latestContainedTimestampByBranch = new HashMap<>();
		for (Map.Entry<String, String> entry : latestContainedRevisionByBranch
				.entrySet()) {
			long timestamp = repositoryView.getLogEntry(entry.getValue())
					.getTimestamp();
			latestContainedTimestampByBranch.put(entry.getKey(), timestamp);
		}
		return latestContainedTimestampByBranch;
	}

	/** Fills the {@link ICommitTree} to the maxLogSize by using repeated log queries. */
	private void fillCommitTreeFromLog(ICommitTree commitTree,
			Map<String, Long> latestContainedTimestampByBranch,
			long nextScanTimestamp, int maxLogSize) throws RepositoryException {
		int relevantEntriesFound = 0;

		// The count is per branch node added, not per log entry, and the whole batch is always
		// processed. For example, with a limit of 2, one batch yielding 5 relevant nodes adds all
		// 5.
		while (relevantEntriesFound < maxLogSize) {
			List<SvnChangeEntry> logEntries = repositoryView.getNextLogEntries(
					nextScanTimestamp, startTimestamp, maxLogSize);
			if (logEntries.isEmpty()) {
				break;
			}

			for (SvnChangeEntry logEntry : logEntries) {
				// The scan position advances before the end-timestamp check, so entries past the
				// end are not fetched again. The loop still runs until the view returns an empty
				// batch.
				nextScanTimestamp = logEntry.getTimestamp() + 1L;

				if (logEntry.getTimestamp() > endTimestamp) {
					continue;
				}

				Set<String> branchNames = extractBranchNames(logEntry);
				for (String branchName : branchNames) {
					if (logEntryWasProcessed(logEntry, branchName,
							latestContainedTimestampByBranch)) {
						continue;
					}
					relevantEntriesFound++;
					buildCommitTreeNode(commitTree, logEntry, branchName);
				}
			}
		}
	}

	/**
	 * Processes a revision found in a log entry and adds it to the commit tree.
	 */
	private void buildCommitTreeNode(ICommitTree commitTree,
			SvnChangeEntry logEntry, String branchName)
					throws RepositoryException {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>(
				determineParentRevisions(logEntry, branchName, commitTree));

		addMergeParents(parentRevisions, logEntry, branchName, commitTree);
		CommitTreeRevision revision = new CommitTreeRevision(
				logEntry.getCompositeRevision(), branchName);

		commitTree.addNode(revision, logEntry.getTimestamp(), parentRevisions,
				logger::warn);
	}

	/**
	 * Checks whether the SVN log entry was already processed for the given branch,
	 * i.e. whether its timestamp is not after the latest contained timestamp of that
	 * branch.
	 */
	private static boolean logEntryWasProcessed(SvnChangeEntry logEntry,
			String branchName,
			Map<String, Long> latestContainedTimestampByBranch) {
		Long timestamp = latestContainedTimestampByBranch.get(branchName);
		// An entry with the same timestamp as the latest contained one counts as processed. A
		// branch missing from the map is never processed.
		return timestamp != null && timestamp >= logEntry.getTimestamp();
	}

	/**
	 * Determines the timestamp of the latest revision in the repository for each of
	 * the given branches.
	 */
	private Map<String, Long> determineLatestTimestampByBranch(
			Collection<String> branchNames) throws RepositoryException {
		// Each branch maps to its root path, e.g. "trunk/" or "branches/x/". Without branching it
		// maps to "", which splits back to trunk.
		List<String> allPaths = CollectionUtils.map(branchNames,
				branchName -> buildBranchAwarePath("", branchName));
		Map<String, Long> pathToLatestTimestamp = repositoryView
				.getHeadTimestamp(allPaths);
		Map<String, Long> latestTimestampByBranch = new HashMap<>();
		for (Map.Entry<String, Long> entry : pathToLatestTimestamp.entrySet()) {
			String branchName = splitToBranchNameAndPath(entry.getKey())
					.getFirst();
			latestTimestampByBranch.put(branchName, entry.getValue());
		}
		return latestTimestampByBranch;
	}

	/**
	 * Determines the next timestamp which can be retrieved using an SVN log query. This
	 * is the minimum of the latest contained timestamps (plus one) of all branches that
	 * have newer revisions in the repository. Returns an empty result if no branch has
	 * newer revisions.
	 */
	private static OptionalLong determineNextScanTimestamp(
			Map<String, Long> latestContainedTimestampByBranch,
			Map<String, Long> latestTimestampByBranch) {
		if (latestContainedTimestampByBranch.isEmpty()) {
			// return default minimum
			return OptionalLong.of(1);
		}

		List<Long> nextScanTimestamps = new ArrayList<>();
		for (Map.Entry<String, Long> entry : latestContainedTimestampByBranch
				.entrySet()) {
			// This relies on the head lookup returning a timestamp for every branch already in the
			// tree.
			long headTimestamp = latestTimestampByBranch.get(entry.getKey());
			if (entry.getValue() < headTimestamp) {
				// timestamp of the entry plus one since otherwise the entry
				// itself is contained in the log result
				nextScanTimestamps.add(entry.getValue() + 1L);
			}
		}
		// Empty when every branch is at its head, which makes expandCommitTree return without
		// scanning. Example: trunk contained 1000 with head 1500, branch b contained 900 with head
		// 900, so the scan starts at 1001.
		return nextScanTimestamps.stream().mapToLong(x -> x).min();
	}

	/**
	 * Computes the parents of this revision. If all affected paths were copied from a
	 * single other branch, the parent is the origin revision in that branch; otherwise
	 * it is the latest contained revision of the branch itself.
	 */
	private List<CommitTreeRevision> determineParentRevisions(
			SvnChangeEntry logEntry, String branchName,
			ICommitTree commitTree) throws RepositoryException {
		Set<String> originBranchNames = new HashSet<>();
		Set<CommitDescriptor> originCommits = new HashSet<>();
		boolean hadEntriesWithoutOrigin = false;
		if (branchingEnabled) {
			for (RepositoryChangeInfo entry : logEntry.getAffectedPaths()
					.extractSecondList()) {
				if (entry.getOriginPath() == null) {
					hadEntriesWithoutOrigin = true;
					continue;
				}
				originCommits.add(entry.getOriginCommit());
				originBranchNames
						.add(splitToBranchNameAndPath(entry.getOriginPath())
								.getFirst());
			}
		}

		// A copy parent is used only if every affected path was copied, all from one branch other
		// than this one. Mixed or same-branch copies fall back to the branch's own latest
		// revision.
		if (branchingEnabled && !hadEntriesWithoutOrigin
				&& originBranchNames.size() == 1
				&& !originBranchNames.contains(branchName)) {
			// If the paths were copied from several commits of that branch, one of them is picked
			// arbitrarily.
			return resolveOriginRevision(
					CollectionUtils.getAny(originBranchNames),
					CollectionUtils.getAny(originCommits), commitTree);
		}
		String latestContained = commitTree.getLatestContainedRevisionByBranch()
				.get(branchName);
		if (latestContained == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(
				new CommitTreeRevision(latestContained, branchName));
	}

	/**
	 * Returns the latest revision in the given branch before the given timestamp.
	 */
	private List<CommitTreeRevision> resolveOriginRevision(
			String originBranchName, CommitDescriptor originCommit,
			ICommitTree commitTree) throws RepositoryException {
		Optional<String> originRevision = Optional.empty();
		// We can only determine the origin revision if it is after the start
		// timestamp
		if (originCommit.getTimestamp() >= startTimestamp) {
			try {
				originRevision = commitTree.resolveLatestRevisionBefore(
						originBranchName,
						originCommit.getTimestamp());
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}
		if (!originRevision.isPresent()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(new CommitTreeRevision(originRevision.get(),
				originBranchName));
	}

	/**
	 * Uses changes to svn merge info properties to improve the parent encoding of the
	 * revision by adding new merge sources.
	 */
	private void addMergeParents(List<CommitTreeRevision> parentRevisions,
			SvnChangeEntry logEntry, String branchName, ICommitTree commitTree)
			throws RepositoryException {
		// Root nodes get no merge parents.
		if (parentRevisions.isEmpty()) {
			return;
		}

		String workingCopyPath = SvnExternalTarget
				.trimSlashes(buildBranchAwarePath("", branchName));
		// Merge info is read only when the branch root directory itself is among the modified
		// directories.
		if (!branchingEnabled
				|| !logEntry.getRootRepoModifiedDirectories()
						.contains(workingCopyPath)) {
			return;
		}

		SVNDiffClient diffClient = repositoryView.getClientManager()
				.getDiffClient();

		try {
			SVNURL path = repository.getLocation().appendPath(workingCopyPath,
					false);
			Map<SVNURL, SVNMergeRangeList> mergeInfos = diffClient
					.doGetMergedMergeInfo(path,
							SVNRevision.create(logEntry.getRevision()));
			if (mergeInfos == null) {
				return;
			}
			Map<SVNURL, SVNMergeRangeList> oldMergeInfos = getOldMergeInfos(
					logEntry, diffClient, path);

			processMergeInfosAndUpdateParentRevisions(mergeInfos, oldMergeInfos,
					branchName, parentRevisions, commitTree, logEntry);
		} catch (SVNException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private void processMergeInfosAndUpdateParentRevisions(
			Map<SVNURL, SVNMergeRangeList> mergeInfos,
			Map<SVNURL, SVNMergeRangeList> oldMergeInfos, String branchName,
			List<CommitTreeRevision> parentRevisions, ICommitTree commitTree,
			SvnChangeEntry logEntry) throws RepositoryException, StorageException {
		for (SVNURL url : mergeInfos.keySet()) {
			long currentMaxValue = getMaxRevision(mergeInfos.get(url));
			long oldMaxValue = getMaxRevision(oldMergeInfos.get(url));

			// Only sources whose highest merged revision grew since the previous revision count as
			// new merges. Example: old maximum 120 and current 135 means revisions 135 down to 121
			// are searched.
			if (currentMaxValue <= oldMaxValue) {
				continue;
			}

			Optional<String> mergeBranchName = computeMergeBranchName(url, logEntry,
					branchName);

			// Sources that cannot be mapped to a branch are ignored, as are merges from the branch
			// into itself.
			if (!mergeBranchName.isPresent() || branchName.equals(mergeBranchName.get())) {
				continue;
			}

			// Starting at the tip of the newly merged range, add the nearest
			// revision going downwards that exists in the commit tree.
			for (long svnRevision = currentMaxValue; svnRevision > oldMaxValue; svnRevision -= 1L) {
				CommitTreeRevision commitTreeRevision = new CommitTreeRevision(
						repositoryView.resolveMainRepositoryRevision(svnRevision),
						mergeBranchName.get());
				if (commitTree.nodeExists(commitTreeRevision)) {
					parentRevisions.add(commitTreeRevision);
					break;
				}
			}
		}
	}

	private Optional<String> computeMergeBranchName(SVNURL url, SvnChangeEntry logEntry,
			String branchName) {
		String relativePath = StringUtils.stripPrefix(url.toDecodedString(),
				repository.getLocation().toDecodedString() + "/");
		try {
			return Optional
					.of(splitToBranchNameAndPath(relativePath + SEPARATOR)
							.getFirst());
		} catch (RepositoryException e) {
			logger.warn("Encountered invalid merge path '" + url
					+ "' in merge infos on branch " + branchName
					+ " from log entry " + logEntry);
			return Optional.empty();
		}
	}

	private static Map<SVNURL, SVNMergeRangeList> getOldMergeInfos(
			SvnChangeEntry logEntry, SVNDiffClient diffClient, SVNURL path) {
		Map<SVNURL, SVNMergeRangeList> oldMergeInfos = null;
		try {
			// Reading merge info at the previous revision may fail, for example at the first
			// revision. The result is then empty, so every range counts as new and the search can
			// go down to revision 1.
			oldMergeInfos = diffClient.doGetMergedMergeInfo(path,
					SVNRevision.create(logEntry.getRevision() - 1L));
		} catch (SVNException e) {
			// treated as having no previous merge info
		}
		if (oldMergeInfos == null) {
			return new HashMap<>();
		}
		return oldMergeInfos;
	}

	private static long getMaxRevision(SVNMergeRangeList mergeRangeList) {
		if (mergeRangeList == null) {
			// A source absent from the old merge info has maximum 0, so its whole range counts as
			// newly merged.
			return 0;
		}
		return mergeRangeList.getRangesAsList().stream()
				.mapToLong(range -> range.getEndRevision()).max().orElse(0);
	}

	/** Extracts the branch names from an SVN log entry. */
	private Set<String> extractBranchNames(SvnChangeEntry logEntry)
			throws RepositoryException {
		return new HashSet<>(CollectionUtils
				.mapWithException(logEntry.getPaths(),
						path -> splitToBranchNameAndPath(path)
								.getFirst()));
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return SVNUtils.getSVNRepositoryLocation(repository);
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView
				.getLogEntry(revision.getRevision());
		// Callers must handle a null change set when the log entry is missing.
		if (logEntry == null) {
			this.logger.error(
					"Could not find SvnChangeEntry for " + "revision "
							+ revision);
			return null;
		}

		RepositoryChangeSet changeSet = createChangeSet(revision, logEntry);

		PairList<String, RepositoryChangeInfo> affectedPaths = logEntry
				.getAffectedPaths();

		// A change that copies or moves any path across branches yields a change set with no
		// changes.
		if (isMoveOrCopyBetweenBranches(affectedPaths)) {
			return changeSet;
		}

		for (int i = 0; i < affectedPaths.size(); i++) {
			Pair<String, String> branchNameAndPath = splitToBranchNameAndPath(
					affectedPaths.getFirst(i));

			// With branching, only paths of the revision's own branch go into its change set.
			if (branchingEnabled
					&& !branchNameAndPath.getFirst()
							.equals(revision.getBranchName())) {
				continue;
			}
			String path = branchNameAndPath.getSecond();
			insertChangeInfo(path, affectedPaths.getSecond(i), changeSet);
		}
		return changeSet;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());
		return new Pair<>(logEntry.getAuthor(), logEntry.getMessage());
	}

	/** Initializes the changeset. */
	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision,
			SvnChangeEntry logEntry) {
		return new RepositoryChangeSet(revision.getRevision(),
				logEntry.getTimestamp(),
				logEntry.getAuthor(), logEntry.getMessage(),
				codePatternSupport, startTimestamp);
	}

	/**
	 * Determines whether the change entry contains a copy or move operation across
	 * branches, i.e. an affected path whose origin path lies in a different branch. In
	 * this case no change info is inserted into the change set.
	 */
	private boolean isMoveOrCopyBetweenBranches(
			PairList<String, RepositoryChangeInfo> affectedPaths)
			throws RepositoryException {
		for (int i = 0; i < affectedPaths.size(); i++) {
			String branchName = splitToBranchNameAndPath(affectedPaths.getFirst(i))
					.getFirst();
			RepositoryChangeInfo changeInfo = affectedPaths.getSecond(i);
			if (changeInfo.getOriginPath() != null && !splitToBranchNameAndPath(
					changeInfo.getOriginPath())
							.getFirst().equals(branchName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts a change based on the information given.
	 *
	 * @param path
	 *            the final path without the branch name
	 */
	private void insertChangeInfo(String path,
			RepositoryChangeInfo changeInfo, RepositoryChangeSet changeSet)
					throws RepositoryException {
		if (changeInfo.getOriginPath() == null) {
			changeSet.addChange(path, changeInfo.getChangeType());
			return;
		}

		Pair<String, String> originBranchNameAndPath = splitToBranchNameAndPath(
				changeInfo.getOriginPath());
		String originPath = originBranchNameAndPath.getSecond();
		// The origin is recorded as the origin's branch plus the origin commit's timestamp.
		CommitDescriptor originCommit = new CommitDescriptor(
				originBranchNameAndPath.getFirst(),
				changeInfo.getOriginCommit().getTimestamp());
		changeSet.addChange(path, changeInfo.getChangeType(), originPath,
				originCommit);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision)
			throws RepositoryException {
		Set<String> paths = repositoryView.crawl(
				buildBranchAwarePath("", revision.getBranchName()),
				revision.getRevision());
		// Crawled paths are returned without their branch prefix.
		return new HashSet<>(CollectionUtils.mapWithException(paths,
				path -> splitToBranchNameAndPath(path)
						.getSecond()));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision)
			throws RepositoryException {
		return repositoryView.getContent(
				CollectionUtils.map(paths, path -> buildBranchAwarePath(path,
						revision.getBranchName())),
				revision.getRevision());
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return getContent(Collections.singletonList(path), revision).get(0);
	}

	/**
	 * Prefixes the given path with the branch name.
	 */
	private String buildBranchAwarePath(String path, String branchName) {
		if (!branchingEnabled) {
			return path;
		}
		if (MAIN_BRANCH_NAME.equals(branchName)) {
			// Examples: ("src/A.java", "trunk") gives "trunk/src/A.java", and ("", "x") gives
			// "branches/x/" with a trailing separator.
			return MAIN_BRANCH_NAME + SEPARATOR + path;
		}
		return BRANCHES_DIR_NAME + SEPARATOR + branchName
				+ SEPARATOR + path;
	}

	/**
	 * Splits the given path into a pair of branch name and path without the branch name
	 * prefix. This also validates the path and throws an exception on invalid paths.
	 */
	private Pair<String, String> splitToBranchNameAndPath(String path)
			throws RepositoryException {
		if (!branchingEnabled) {
			return new Pair<>(MAIN_BRANCH_NAME, path);
		}
		// Examples: "branches/x/src/A.java" gives (x, "src/A.java") and "trunk/a" gives (trunk,
		// "a"). "trunk" without a separator and "tags/y" both throw.
		int index = path.indexOf(SEPARATOR);
		if (index < 0) {
			throw new RepositoryException(
					"Invalid branching path (missing separator): " + path);
		}
		String head = path.substring(0, index);
		if (MAIN_BRANCH_NAME.equals(head)) {
			return new Pair<>(MAIN_BRANCH_NAME, path.substring(index + 1));
		}
		if (!BRANCHES_DIR_NAME.equals(head)) {
			throw new RepositoryException(
					"Invalid branching path (must start with " + MAIN_BRANCH_NAME
							+ " or " + BRANCHES_DIR_NAME + ": "
							+ path);
		}
		path = path.substring(index + 1);

		index = path.indexOf(SEPARATOR);
		if (index < 0) {
			// A branch root without a trailing separator, such as "branches/x", gives (x, "").
			// "branches/" gives an empty branch name.
			return new Pair<>(path, "");
		}

		return new Pair<>(path.substring(0, index), path.substring(index + 1));
	}

	/**
	 * Returns whether the given path is included by the path patterns. This factors in
	 * the branching support.
	 */
	private boolean isPathIncluded(String path) throws RepositoryException {
		if (!branchingEnabled) {
			return isIncluded(path);
		}
		// Paths outside trunk and branches are excluded before splitting, so they never throw
		// here.
		if (!isBranchRelevantPath(path)) {
			return false;
		}
		Pair<String, String> parts = splitToBranchNameAndPath(path);
		return isBranchNameIncludedOrMainBranch(parts.getFirst())
				&& isIncluded(parts.getSecond());
	}

	/**
	 * Returns whether the sub path of the given path could be included. This factors in
	 * the branching support.
	 */
	private boolean canSubPathsBeIncluded(String path) {
		if (!branchingEnabled) {
			return codePatternSupport.canSubPathsBeIncluded(path);
		}

		// A path without separator is a top-level directory whose sub paths may be
		// included
		if (!path.contains(SEPARATOR)) {
			// Top-level directories such as "trunk" or "branches" must be descended into to reach
			// branch contents.
			return true;
		}
		if (!isBranchRelevantPath(path)) {
			return false;
		}
		try {
			Pair<String, String> parts = splitToBranchNameAndPath(path);
			return isBranchNameIncludedOrMainBranch(parts.getFirst())
					&& codePatternSupport
							.canSubPathsBeIncluded(parts.getSecond());
		} catch (RepositoryException e) {
			// This predicate cannot throw a checked exception, so invalid paths are only logged
			// and not descended into.
			logger.debug(
					"Obtained invalid path which we do not crawl deeper: " + path,
					e);
			return false;
		}
	}

	/**
	 * Determines whether the path starts with the prefix of a valid branch name according
	 * to our branching rules (i.e. one of {@link #BRANCHES_DIR_NAME} and
	 * {@link #MAIN_BRANCH_NAME}).
	 */
	private static boolean isBranchRelevantPath(String path) {
		return path.startsWith(MAIN_BRANCH_NAME + SEPARATOR)
				|| path.startsWith(BRANCHES_DIR_NAME + SEPARATOR);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws RepositoryException {
		try {
			repositoryView.close();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		repository.closeSession();
	}

	/** {@inheritDoc} */
	@Override
	public String getMainBranchName() {
		return MAIN_BRANCH_NAME;
	}
}
