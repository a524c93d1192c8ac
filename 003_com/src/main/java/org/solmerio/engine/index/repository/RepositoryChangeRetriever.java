package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This processor retrieves the changes from the repository.
 *
 * It travels the remote repository by obtaining information for one commit each
 * time it is executed. It uses the {@link RepositoryLogIndex} and
 * {@link RepositoryChangeIndex} to store metadata about individual commits as
 * well as repository content changes.
 */
@ASolmeRioProcessor(description = "Retrieves changes from a repository.")
public class RepositoryChangeRetriever extends SolmeRioProcessorBase {

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.", optional = true)
	public CommitDescriptor inputCommit;

	/** Repository log index. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index", description = "The repository log index.")
	public RepositoryLogIndex globalLogIndex;

	/** Change index, containing all changed files. */
	@ASolmeRioFieldParameter(parameter = "repository-changes", attribute = "rw-index", description = "The index containing changes retrieved from the repository")
	public RepositoryChangeIndex localChangeIndex;

	/** Commit tree index. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index", description = "The index containing the commit tree.")
	public CommitTreeIndex commitTreeIndex;

	/** Timestamp correction index. */
	@ASolmeRioFieldParameter(parameter = "timestamp-corrections", attribute = "rw-index", description = "The timestamp correction index.")
	public TimestampCorrectionIndex timestampCorrectionIndex;

	/** The repository connection. */
	@ASolmeRioFieldParameter(parameter = "repository", attribute = "connection", description = "The repository connection", optional = true)
	public IRepositoryConnection repositoryConnection;

	/** Whether this is a hidden element connector. */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", description = "Whether this is a hidden element connector (i.e. no analysis code).")
	public boolean hiddenElementConnector;

	/** Branch renaming rules */
	private final PairList<Pattern, String> branchRenameRules = new PairList<>();

	/** Author renaming rules */
	private final PairList<Pattern, String> authorRenameRules = new PairList<>();

	/** Facade for {@link #branchRenameRules}. */
	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	@ASolmeRioParameter(name = "branch-rename", description = "Pattern for branch renaming.")
	public void addBranchRenameRule(
			@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
			throws SolmeRioException {
		branchRenameRules.add(CommonUtils.compilePattern(regex), replacement);
	}

	@ASolmeRioParameter(name = "author-rename", description = "Pattern for author renaming.")
	public void addAuthorRenameRule(
			@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
			throws SolmeRioException {
		authorRenameRules.add(CommonUtils.compilePattern(regex), replacement);
	}

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor process() throws SolmeRioException {
		// Keep the commit we were asked for. The loop below sets inputCommit to null whenever a
		// commit turns out empty, and any reset must still use the original request.
		CommitDescriptor originalInputCommit = inputCommit;
		// With no connection, the node scheduled for the requested commit goes back to
		// UNPROCESSED, so a later run retries it instead of leaving it stuck as scheduled.
		if (repositoryConnection == null) {
			resetCommitTree(originalInputCommit);
			getLogger().error(
					"Repository connection not available (probably a problem "
							+ "during initialization). Resetting commit tree "
							+ "commit " + originalInputCommit);
			return null;
		}

		try {
			branchRenamingFacade = new BranchRenamingCommitTreeFacade(
					getLogger(), branchRenameRules, commitTreeIndex);
			// The lambda cannot throw checked exceptions, so sneakyThrow passes anything from
			// getMainBranchName on unchanged instead of wrapping it.
			branchRenamingFacade.setMainBranchNameIfUnset(() -> {
				try {
					return repositoryConnection.getMainBranchName();
				} catch (Throwable thrown) {
					throw sneakyThrow(thrown);
				}
			});
			return findAndProcessNextCommitNode();
		} catch (RepositoryNeedsRollbackException e) {
			// The tree is reset before the rollback descriptor is returned, so the requested
			// commit is scheduled again once the rollback to the hinted commits has happened.
			getLogger().warn(
					e.getMessage() + " Rollback requested to:\n"
							+ e.getRollbackToAsSchedulingHints());
			resetCommitTree(originalInputCommit);
			return new RollbackRequestedCommitDescriptor(
					e.getRollbackToAsSchedulingHints());
		} catch (RepositoryException e) {
			resetCommitTree(originalInputCommit);
			getLogger().error(e.getMessage(), e);
			return null;
		}
	}

	/** Set the commit tree to be resumed at the last SUCCESSFUL revision. */
	private void resetCommitTree(CommitDescriptor originalInputCommit)
			throws StorageException {
		// Without a requested commit there is no node to reset, and the tree is not even loaded or
		// persisted.
		if (originalInputCommit == null) {
			return;
		}
		CommitTree commitTree = commitTreeIndex.loadTree();
		// Only a node scheduled under this adjusted descriptor is reset; all other nodes keep
		// their state. The tree is persisted in either case.
		if (commitTree.hasScheduledAdjustedCommit(originalInputCommit)) {
			CommitTreeNode scheduledNode = commitTree
					.findScheduledNodeByAdjustedCommitDescriptor(originalInputCommit);
			if (scheduledNode != null) {
				scheduledNode.setState(ECommitTreeNodeState.UNPROCESSED);
			}
		}
		commitTree.persist();
	}

	/**
	 * Find and process the next commit node. If a given commit is in the commit
	 * tree it is chosen. Otherwise, the commit tree is expanded by querying the
	 * repository connection.
	 *
	 * @return The repository commit for the chosen commit. If no commit was
	 *         found, null is returned.
	 */
	private RichCommitDescriptor findAndProcessNextCommitNode()
			throws RepositoryException, StorageException {
		// Empty commits are marked EMPTY and skipped. The loop ends only on a commit with changes
		// or when no node is left after expanding the tree.
		while (true) {
			CommitTreeNode commitTreeNode = extractNextCommitTreeNode(
					branchRenamingFacade, inputCommit,
					repositoryConnection::expandCommitTree,
					timestampCorrectionIndex,
					repositoryConnection.getConnectionIdentifier());
			if (commitTreeNode == null) {
				// Expansion may have loaded nodes and set the main branch name even though nothing
				// is returned, so the tree is still persisted.
				branchRenamingFacade.persist();
				return null;
			}

			boolean processedNode = processAndStoreCommit(commitTreeNode);
			if (processedNode) {
				return extractResultCommitAndPersist(commitTreeNode,
						branchRenamingFacade, timestampCorrectionIndex,
						repositoryConnection.getConnectionIdentifier(),
						repositoryConnection::expandCommitTree);
			} else {
				// the commit was skipped, so the choice of the next commit
				// has to be done from scratch
				inputCommit = null;
			}
		}
	}

	/**
	 * Retrieves the next commit that is still missing to be crawled. This might
	 * trigger an expansion of the commit tree.
	 *
	 * @param commitTree
	 *            deterministic commit tree to find the next node
	 * @param inputCommit
	 *            a preferred commit, will be picked if specified and scheduled
	 * @param expandCommitTree
	 *            method to retrieve the parent revisions from a branch's root
	 * @param timestampCorrectionIndex
	 *            timestamp correction index
	 * @param connectionIdentifier
	 *            connection identifier of the repository
	 * @return The next commit tree node (might be null, when done)
	 */
	public static <X extends Exception> CommitTreeNode extractNextCommitTreeNode(
			IChangeRetrieverCommitTree commitTree, CommitDescriptor inputCommit,
			CollectionUtils.ConsumerWithException<ICommitTree, X> expandCommitTree,
			TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier) throws X, StorageException {
		CommitTreeNode commitTreeNode = null;
		// first, try to resume from given commit
		if (inputCommit != null) {
			// The preferred commit is used only if it is currently scheduled. Otherwise the normal
			// scheduling order decides.
			commitTreeNode = commitTree
					.findScheduledNodeByAdjustedCommitDescriptor(inputCommit);
		}

		// no node was found from the given commit (or no commit was
		// given), try to get another node without violating ordering
		if (commitTreeNode == null) {
			commitTreeNode = commitTree.getNextSchedulableNode();

			if (commitTreeNode == null) {
				// no suitable node was found/resumed, so we expand the tree
				// and then try again
				expandCommitTree.accept(commitTree);
				// Nodes loaded by the expansion get adjusted timestamps before any of them is
				// chosen. The crawl builds its CommitDescriptor from
				// getAdjustedTimestamp().getAsLong(), which would fail on an unadjusted node.
				adjustTimestamps(commitTree.getLoadedUnprocessedNodes(),
						timestampCorrectionIndex, connectionIdentifier);
				commitTreeNode = commitTree.getNextSchedulableNode();
			}
		}
		return commitTreeNode;
	}

	/**
	 * Extract a result commit. Requires that the given commit tree node was
	 * scheduled using {@link #extractNextCommitTreeNode}.
	 *
	 * @param commitTree
	 *            deterministic commit tree to find the next node
	 * @param expandCommitTree
	 *            method to retrieve the parent revisions from a branch's root
	 * @param timestampCorrectionIndex
	 *            timestamp correction index
	 * @param connectionIdentifier
	 *            connection identifier of the repository
	 * @return The next commit to be crawled from the connection.
	 * @throws StorageException
	 *             If there is some storage exception
	 */
	public static <X extends Exception> RichCommitDescriptor extractResultCommitAndPersist(
			CommitTreeNode commitTreeNode,
			IChangeRetrieverCommitTree commitTree,
			TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier,
			CollectionUtils.ConsumerWithException<ICommitTree, X> expandCommitTree)
			throws StorageException, X {
		// get and update scheduling hints/commits
		List<CommitDescriptor> schedulingHints = commitTree
				.getAndUpdateSchedulableCommits();
		// Expand only when there are no hints and nothing is scheduled, so an empty hint list is
		// not returned while the repository may still hold unloaded commits.
		if (schedulingHints.isEmpty() && !commitTree.hasScheduledNodes()) {
			// no hints are available and no nodes are scheduled, so the tree
			// is expanded and the hints are computed again
			expandCommitTree.accept(commitTree);
			adjustTimestamps(commitTree.getLoadedUnprocessedNodes(),
					timestampCorrectionIndex, connectionIdentifier);
			schedulingHints = commitTree.getAndUpdateSchedulableCommits();
		}

		// Parents that produced no changes are left out, so the reported parents refer only to
		// commits that exist in the indexes.
		List<CommitDescriptor> parentCommits = CollectionUtils.map(
				commitTreeNode.getNonEmptyParents(),
				CommitTreeNode::getAdjustedCommitDescriptor);
		// Persist after the hints are updated, so the stored tree matches the hints handed back.
		commitTree.persist();

		RichCommitDescriptor resultCommit = new RichCommitDescriptor(
				commitTreeNode.getAdjustedCommitDescriptor(), parentCommits,
				schedulingHints);
		validateCommit(resultCommit);
		return resultCommit;
	}

	/**
	 * Validates that the given commit satisfies basic invariants.
	 */
	private static void validateCommit(RichCommitDescriptor commit) {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			// Only a direct self-reference is detected here. Longer cycles are caught while
			// timestamps are adjusted.
			CCSMAssert.isFalse(parent.equals(commit),
					"Commit may not be its own parent!");
		}
	}

	/**
	 * Adjusts the time stamp of all given nodes and their ancestors which have
	 * not yet been assigned an adjusted time stamp.
	 */
	public static void adjustTimestamps(List<CommitTreeNode> nodes,
			TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier) throws StorageException {
		for (CommitTreeNode node : nodes) {
			ensureTimestampAdjusted(node, timestampCorrectionIndex,
					connectionIdentifier);
		}
	}

	/**
	 * Ensure that the given node and its ancestors have been assigned an
	 * adjusted timestamp.
	 */
	private static void ensureTimestampAdjusted(CommitTreeNode node,
			TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier) throws StorageException {
		// Nodes that already have an adjusted timestamp are never recalculated, so an earlier
		// value stays stable.
		if (node.getAdjustedTimestamp().isPresent()) {
			return;
		}

		// perform DFS to ensure timestamps in parents are adjusted first
		Stack<CommitTreeNode> nodesToAdjust = new Stack<>();
		// An explicit stack instead of recursion avoids deep call chains on long histories. A node
		// stays on the stack until every parent is adjusted.
		nodesToAdjust.push(node);

		// this set keeps track of all nodes currently in the stack since the
		// stack must not contain any such node twice (otherwise the graph
		// would contain cycles)
		Set<CommitTreeNode> nodesInStack = new IdentityHashSet<>();
		nodesInStack.add(node);

		while (!nodesToAdjust.isEmpty()) {
			// peek, not pop: the node is revisited after each pushed parent is done, and is
			// adjusted only once none remains.
			CommitTreeNode current = nodesToAdjust.peek();

			Optional<CommitTreeNode> unadjustedParent = current.getParents()
					.stream()
					.filter(parent -> !parent.getAdjustedTimestamp()
							.isPresent())
					.findAny();

			if (unadjustedParent.isPresent()) {
				nodesToAdjust.push(unadjustedParent.get());
				// The parent is pushed before the check, so a reported loop path ends with the
				// repeated node. Identity comparison is used, not equals.
				boolean firstAddition = nodesInStack.add(unadjustedParent.get());
				if (!firstAddition) {
					throwLoopDetected(nodesToAdjust, current);
				}
			} else { // all parents are adjusted, time to adjust current
				// The node leaves the set when it is popped. A diamond where two children share a
				// parent is therefore not taken for a loop, because the parent is already adjusted
				// on the second visit and filtered out.
				nodesInStack.remove(current);
				nodesToAdjust.pop();
				calculateAdjustedTimestamp(current, timestampCorrectionIndex,
						connectionIdentifier);
			}
		}
	}

	/**
	 * Throws an exception that reports a cycle in the graph.
	 *
	 * @throws AssertionError
	 *             a runtime exception due to violated invariant.
	 */
	private static void throwLoopDetected(
			Stack<CommitTreeNode> nodesToAdjust, CommitTreeNode current)
			throws AssertionError {
		throw new AssertionError(
				"Loop detected in commit tree along the following path: "
						+ CollectionUtils.map(nodesToAdjust,
								CommitTreeNode::getRevision)
						+ " with parents for "
						+ current.getRevision() + ": "
						+ current.getParentRevisions());
	}

	/** Ensures that the given timestamp is adjusted. */
	private static void calculateAdjustedTimestamp(CommitTreeNode node,
			TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier) throws StorageException {
		if (node.getAdjustedTimestamp().isPresent()) {
			return;
		}

		// Example: original 1000 with parents adjusted to 1000 and 1500 gives max(1000, 1501) =
		// 1501. A root node gets at least 1 because of orElse(0). The index may still shift the
		// value to keep it unique per branch and connection.
		long adjustedTimestamp = node.getOriginalTimestamp();

		// we always advance the timestamp to be sure the child has a
		// timestamp that lies after all parents
		long maxParentTimestamp = node.getParents().stream()
				.mapToLong(parent -> parent.getAdjustedTimestamp()
						.getAsLong())
				.max().orElse(0);
		adjustedTimestamp = Math.max(adjustedTimestamp,
				maxParentTimestamp + 1);
		node.setAdjustedTimestamp(timestampCorrectionIndex
				.obtainUniqueTimestamp(adjustedTimestamp,
						node.getRevision().getBranchName(),
						connectionIdentifier));
	}

	/**
	 * Processes and stores the next commit. Returns true, if the commit had
	 * changes, otherwise false.
	 */
	private boolean processAndStoreCommit(CommitTreeNode commitTreeNode)
			throws StorageException, RepositoryException {
		boolean hadChanges;
		// A node without parents has nothing to diff against, so its whole content is taken as
		// added.
		if (!commitTreeNode.hasParents()) {
			// we can only perform a full crawl for the first revision of a
			// branch
			hadChanges = crawlRootCommit(commitTreeNode);
		} else {
			hadChanges = processChanges(commitTreeNode);
		}

		if (hadChanges) {
			commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);
		} else {
			// EMPTY nodes make the caller move on to the next commit instead of returning this
			// one.
			commitTreeNode.setState(ECommitTreeNodeState.EMPTY);
		}
		return hadChanges;
	}

	/**
	 * Performs a full crawl for a commit tree node without any parents.
	 *
	 * @return true, if anything was crawled
	 */
	private boolean crawlRootCommit(CommitTreeNode commitTreeNode)
			throws StorageException, RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		getLogger()
				.info("Performing full crawl on revision " + revision
						+ " in repository "
						+ repositoryConnection.getConnectionIdentifier());

		// The descriptor uses the renamed branch name and the adjusted timestamp, while the crawl
		// uses the unrenamed revision because the repository only knows the original names.
		CommitDescriptor commit = new CommitDescriptor(
				revision.getBranchName(),
				commitTreeNode.getAdjustedTimestamp().getAsLong());

		Set<String> paths = repositoryConnection
				.crawl(branchRenamingFacade.unrenameBranch(revision));
		// An empty crawl writes nothing to either index.
		boolean hadChanges = !paths.isEmpty();
		if (hadChanges) {
			Set<RepositoryChangeEntry> entries = new HashSet<>();
			for (String path : paths) {
				RepositoryChangeEntry entry = new RepositoryChangeEntry(path,
						revision.getRevision(),
						ERepositoryChangeType.ADD, commit, null,
						null);
				entries.add(entry);
			}

			localChangeIndex.addChangedFiles(new ArrayList<>(entries));
			// The log entry uses the same descriptor as the change entries, so both indexes refer
			// to the same commit.
			globalLogIndex.setEntry(new RepositoryLogEntry(
					revision.getRevision(), commit,
					prefixCommitMessage("Melnevo import"),
					"Melnevo import",
					paths.size(), 0, 0,
					repositoryConnection.getConnectionIdentifier()));
		}
		return hadChanges;
	}

	/**
	 * Processes and stores changes reported for a commit tree node.
	 *
	 * @return true if anything was crawled, false otherwise
	 */
	private boolean processChanges(CommitTreeNode commitTreeNode)
			throws RepositoryException, StorageException {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		getLogger().info("Scanning for changes at revision " + revision
				+ " in " + repositoryConnection.getLocationDescription());
		List<CommitTreeRevision> unrenamedParents = new ArrayList<>();
		// Parents are translated back to the repository's own branch names as well; only the
		// revision itself is not enough for the change set query.
		for (CommitTreeRevision parent : commitTreeNode.getParentRevisions()) {
			unrenamedParents.add(branchRenamingFacade.unrenameBranch(parent));
		}
		RepositoryChangeSet changeSet = repositoryConnection.getChangeSet(
				branchRenamingFacade.unrenameBranch(revision),
				unrenamedParents);

		// Both a null and an empty change set count as no changes, and the node becomes EMPTY.
		if (changeSet == null || changeSet.isEmpty()) {
			return false;
		}

		CommitDescriptor commit = new CommitDescriptor(
				revision.getBranchName(),
				commitTreeNode.getAdjustedTimestamp().getAsLong());
		// The change set and every entry carry the adjusted descriptor rather than the
		// repository's own timestamp.
		changeSet.setCommit(commit);

		List<RepositoryChangeEntry> entries = new ArrayList<>();
		for (String path : changeSet.getChangePaths()) {
			RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);
			RepositoryChangeEntry entry = new RepositoryChangeEntry(path,
					revision.getRevision(), commit, changeInfo);
			entries.add(entry);
		}
		localChangeIndex.addChangedFiles(entries);

		// set timestamp to adjusted value to match the commit descriptor
		RepositoryLogEntry logEntry = changeSet
				.asRepositoryLogEntry(repositoryConnection.getConnectionIdentifier());
		logEntry.setMessage(prefixCommitMessage(logEntry.getMessage()));
		logEntry.setCommit(commit);
		// Author rename rules are applied in the order they were added, so an earlier rule's
		// output can be matched by a later one.
		String author = StringUtils.applyAllReplacements(logEntry.getAuthor(), authorRenameRules);
		logEntry.setAuthor(author);
		globalLogIndex.setEntry(logEntry);
		return true;
	}

	/**
	 * Prefixes the given commit message with "Hidden Import" if the index is a
	 * hidden element index.
	 *
	 * @param commitMessage
	 *            The commit message, which will be prefixed.
	 * @return The prefixed commit message
	 */
	private String prefixCommitMessage(String commitMessage) {
		if (hiddenElementConnector) {
			return "[Hidden Import] " + commitMessage;
		}
		return commitMessage;
	}

	/** Rethrows the given throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast is unchecked and erased at runtime, so any Throwable propagates as is. The
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
