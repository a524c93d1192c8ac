package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A tree of commits.
 */
public class CommitTree implements IChangeRetrieverCommitTree, Serializable {

	/** Serialization version. Increase this if class state changes. */
	private static final long serialVersionUID = 1;

	/** The default branch name for this commit tree. */
	private String defaultBranchName;

	/** The names of all branches contained in this commit tree. */
	private final Set<String> knownBranchNames = new HashSet<>();

	/** The revisions of all nodes which are currently in the {@link ECommitTreeNodeState#UNPROCESSED} state. */
	private final Set<CommitTreeRevision> unprocessedRevisions = new HashSet<>();

	/** The latest revision that is already contained in the resource tree, mapped by branch name. */
	private final Map<String, String> latestContainedRevisionByBranch = new HashMap<>();

	/**
	 * The revisions of all nodes which are currently in the {@link ECommitTreeNodeState#SCHEDULED} state, mapped by their
	 * {@link CommitTreeNode#getAdjustedCommitDescriptor()}.
	 */
	private final Map<CommitDescriptor, CommitTreeRevision> scheduledRevisionByAdjustedCommit = new HashMap<>();

	/** The index storing the nodes. */
	private transient CommitTreeIndex commitTreeIndex;

	/** Maps nodes by their revision. Can contain partial updates. */
	private transient Map<CommitTreeRevision, CommitTreeNode> loadedNodes;

	/** Set of dirty nodes. */
	private transient Set<CommitTreeNode> dirtyNodes;

	/** Creates a new instance for the given index. */
	/* package */ CommitTree(CommitTreeIndex commitTreeIndex) {
		// The transient fields are not serialized, so both construction and deserialization must
		// create them here.
		initAfterDeserialization(commitTreeIndex);
	}

	/** Initialize transient fields. Called after deserialization. */
	/* package */ void initAfterDeserialization(CommitTreeIndex commitTreeIndex) {
		this.commitTreeIndex = commitTreeIndex;
		loadedNodes = new HashMap<>();
		// Dirty nodes are tracked by identity, so two distinct instances for one revision are both
		// kept, while loadedNodes holds one per revision.
		dirtyNodes = new IdentityHashSet<>();
	}

	/**
	 * Resolves the given nodes revisions to actual {@link CommitTreeNode} instances.
	 */
	/* package */ List<CommitTreeNode> resolveNodes(Collection<CommitTreeRevision> revisions) throws StorageException {
		List<CommitTreeNode> nodes = new ArrayList<>();
		List<CommitTreeRevision> toBeLoaded = new ArrayList<>();

		for (CommitTreeRevision revision : revisions) {
			CommitTreeNode node = loadedNodes.get(revision);
			if (node != null) {
				nodes.add(node);
			} else {
				toBeLoaded.add(revision);
			}
		}

		// Nodes loaded here are appended after the cached ones, so the result order differs from
		// the input order. A null entry from the index aborts with a StorageException.
		for (CommitTreeNode node : commitTreeIndex.getNodes(toBeLoaded)) {
			if (node == null) {
				throw new StorageException("Missing node encountered while loading from revision!");
			}

			node.adopt(this);
			loadedNodes.put(node.getRevision(), node);
			nodes.add(node);
		}

		return nodes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean nodeExists(CommitTreeRevision revision) throws StorageException {
		return resolveNode(revision) != null;
	}

	/** Resolves the given node revision to an actual {@link CommitTreeNode} instance. */
	/* package */ CommitTreeNode resolveNode(CommitTreeRevision revision) throws StorageException {
		CommitTreeNode node = loadedNodes.get(revision);
		if (node == null) {
			// A missing revision is not cached, so repeated lookups for it query the index each
			// time.
			node = loadNode(revision);
		}
		return node;
	}

	/** Loads the given node from db. */
	private CommitTreeNode loadNode(CommitTreeRevision revision) throws StorageException {
		CommitTreeNode node = commitTreeIndex.getNode(revision);

		if (node == null) {
			return null;
		}

		node.adopt(this);
		loadedNodes.put(node.getRevision(), node);
		return node;
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Sets the default branch name for this tree. */
	@Override
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, ILogger logger)
			throws StorageException, RepositoryNeedsRollbackException {
		CommitTreeRevision revision = scheduledRevisionByAdjustedCommit.get(commit);
		if (revision == null) {
			// This full scan only chooses the log message. The rollback exception below is thrown
			// whether or not a node is found.
			Optional<CommitTreeNode> missingNode = getAllNodes().stream()
					.filter(node -> node.getAdjustedTimestamp().isPresent()
							&& node.getAdjustedCommitDescriptor().equals(commit))
					.findFirst();

			if (missingNode.isPresent()) {
				logger.error("Did not find scheduled revision for commit " + commit + ", but found node in state "
						+ missingNode.get().getState());
			} else {
				logger.error("Did not find scheduled revision for commit " + commit
						+ " and also no dangling node!");
			}

			Map<String, Long> rollbackTo = new HashMap<>();
			// Subtracting one makes the failing commit part of the rollback, because rollback
			// deletes nodes whose adjusted timestamp is strictly greater than the branch limit.
			// For example, a commit at 1000 gives a limit of 999, so the nodes at 1000 and later
			// on that branch are deleted.
			rollbackTo.put(commit.getBranchName(), commit.getTimestamp() - 1);
			throw new RepositoryNeedsRollbackException("Rolling back before " + commit, rollbackTo);
		}

		return resolveNode(revision);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CommitTreeNode getNextSchedulableNode(Predicate<CommitTreeNode> isSchedulableFilter)
			throws StorageException {
		// The set is iterated directly, so its hash order decides which schedulable node is
		// returned. A revision that resolves to nothing fails the assertion.
		for (CommitTreeRevision revision : unprocessedRevisions) {
			CommitTreeNode node = resolveNode(revision);
			CCSMAssert.isNotNull(node, "Encountered missing node for revision " + revision);
			if (node.isSchedulable(isSchedulableFilter)) {
				return node;
			}
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasScheduledNodes() {
		return !scheduledRevisionByAdjustedCommit.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<CommitTreeNode> getLoadedUnprocessedNodes() {
		// Only cached nodes are examined, so unprocessed nodes that exist only in storage are not
		// included.
		return CollectionUtils.filter(loadedNodes.values(),
				node -> node.getState() == ECommitTreeNodeState.UNPROCESSED);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasSchedulableNodes(Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {
		for (CommitTreeNode node : resolveNodes(unprocessedRevisions)) {
			if (node.isSchedulable(isSchedulableFilter)) {
				return true;
			}
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitDescriptor> getAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter)
			throws StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();
		// The loop runs over the list returned by resolveNodes, not over unprocessedRevisions
		// itself. Updates that updateState makes to that set when a node leaves UNPROCESSED
		// therefore cannot break the iteration.
		for (CommitTreeNode node : resolveNodes(unprocessedRevisions)) {
			if (node.isSchedulable(isSchedulableFilter)) {
				node.setState(ECommitTreeNodeState.SCHEDULED);
				commits.add(node.getAdjustedCommitDescriptor());
			}
		}
		return commits;
	}

	/** Marks the given node as dirty. */
	/* package */ void setDirty(CommitTreeNode node) {
		dirtyNodes.add(node);
		// Caching the node here lets resolveNode return the modified instance instead of reloading
		// the stored one.
		loadedNodes.put(node.getRevision(), node);
	}

	/** Persists the commit tree. */
	@Override
	public void persist() throws StorageException {
		// Dirty nodes are written before the tree itself. The dirty set is not cleared here, so
		// every persist writes all nodes marked since this instance was created or deserialized.
		commitTreeIndex.setNodes(dirtyNodes);
		commitTreeIndex.storeTree(this);
	}

	/**
	 * Updates the state of the given node.
	 */
	/* package */ void updateState(CommitTreeNode node, ECommitTreeNodeState oldState, ECommitTreeNodeState newState) {
		// The old state is null only for a node that is being registered for the first time, as
		// addNode does.
		if (oldState != null) {
			switch (oldState) {
			case UNPROCESSED:
				unprocessedRevisions.remove(node.getRevision());
				break;

			case SCHEDULED:
				// The entry is found by the node's current adjusted commit descriptor. That
				// descriptor must not change while the node is SCHEDULED, or the stale entry stays
				// behind.
				scheduledRevisionByAdjustedCommit.remove(node.getAdjustedCommitDescriptor());
				break;

			default:
				break;
			}
		}

		switch (newState) {
		case UNPROCESSED:
			unprocessedRevisions.add(node.getRevision());
			break;

		case SCHEDULED:
			// A second node with an equal adjusted commit descriptor replaces the earlier entry.
			scheduledRevisionByAdjustedCommit.put(node.getAdjustedCommitDescriptor(), node.getRevision());
			break;

		default:
			break;
		}

		// Every state change marks the node dirty and caches it, so it is written on the next
		// persist.
		setDirty(node);
	}

	/**
	 * Gets the names of all branches in this commit tree.
	 */
	public UnmodifiableSet<String> getKnownBranchNames() {
		return CollectionUtils.asUnmodifiable(knownBranchNames);
	}

	/** Returns all nodes of the commit tree. */
	@Override
	public List<CommitTreeNode> getAllNodes() throws StorageException {
		// Keying by revision keeps each node once. As a side effect, every stored node ends up in
		// the cache.
		Map<CommitTreeRevision, CommitTreeNode> nodeByRevision = new HashMap<>();

		for (CommitTreeNode node : commitTreeIndex.getAllNodes()) {
			node.adopt(this);
			loadedNodes.put(node.getRevision(), node);
			nodeByRevision.put(node.getRevision(), node);
		}

		// dirty nodes take precedence over the stored ones
		for (CommitTreeNode node : dirtyNodes) {
			nodeByRevision.put(node.getRevision(), node);
			loadedNodes.put(node.getRevision(), node);
		}

		return new ArrayList<>(nodeByRevision.values());
	}

	/**
	 * Adds a new node to the commit tree. Checks whether the new node references the latest revision and reports an error
	 * using the provided error handler if this is not the case. This is part of a sanity check for the loaded repository
	 * revisions and is used to detect if merges are not respected.
	 * 
	 * 
	 * @param revision
	 *            The new node's revision.
	 * @param timestamp
	 *            The new node's timestamp.
	 * @param parentRevisions
	 *            The new node's parent revisions.
	 * @param errorHandler
	 *            Handler for errors that are encountered during the merge check.
	 * @param injectedParent
	 *            The new node's injected parent as a {@link CommitDescriptor} or <code>null</code> (optional, maybe
	 *            <code>null</code>).
	 */
	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent) {
		CommitTreeNode node = new CommitTreeNode(revision, timestamp, parentRevisions);
		if (injectedParent != null) {
			node.setInjectedParent(injectedParent);
		}

		node.adopt(this);
		// Passing null as the old state registers the node's initial state in the unprocessed or
		// scheduled bookkeeping.
		updateState(node, null, node.getState());

		CommitTreeRevision nodeRevision = node.getRevision();
		loadedNodes.put(nodeRevision, node);

		String branchName = nodeRevision.getBranchName();
		knownBranchNames.add(branchName);

		String latestRevision = latestContainedRevisionByBranch.get(branchName);
		if (latestRevision != null) // latestRevision == null if no revisions of the branch are known yet
		{
			// A new node is expected to have the previous latest node of its branch as a parent. A
			// mismatch is only reported, and the node is still added. The first node of a branch
			// is never checked.
			if (!node.getParentRevisions().contains(new CommitTreeRevision(latestRevision, branchName))) {
				CommitTreeRevision latest = new CommitTreeRevision(latestRevision, branchName);
				String message = buildBranchConsistencyWarningMessage(node, latest);
				errorHandler.accept(message);
			}
		}

		// The latest revision advances even when the consistency check failed.
		latestContainedRevisionByBranch.put(branchName, nodeRevision.getRevision());
	}

	/** Composes the message for a warning signaling that {@code node} is not consistent with {@code latestRevision}. */
	private static String buildBranchConsistencyWarningMessage(CommitTreeNode node,
			CommitTreeRevision latestRevision) {
		return "Added revision " + node.getRevision() + " should reference latest revision " + latestRevision
				+ " but does only reference " + node.getParentRevisions() + "!";
	}

	/** Resolve latest node for the given branch. */
	private CommitTreeNode resolveLatestNodeForBranch(String branchName) throws StorageException {
		String revision = latestContainedRevisionByBranch.get(branchName);
		if (revision == null) {
			return null;
		}

		return resolveNode(new CommitTreeRevision(revision, branchName));
	}

	/** Gets the node on the given branch and {@link CommitTreeNode#getAdjustedTimestamp()}, if any. */
	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp)
			throws StorageException {
		// Only nodes that already have an adjusted timestamp can match. The search goes from dirty
		// nodes to cached nodes to stored nodes of the branch, so in-memory changes win over
		// stored data.
		Predicate<? super CommitTreeNode> matchFilter = node -> node.getRevision().getBranchName()
				.equals(branchName) && node.getAdjustedTimestamp().isPresent()
				&& node.getAdjustedTimestamp().getAsLong() == timestamp;

		Optional<CommitTreeNode> dirtyMatch = dirtyNodes.stream().filter(matchFilter).findFirst();
		if (dirtyMatch.isPresent()) {
			return dirtyMatch.get();
		}

		Optional<CommitTreeNode> loadedMatch = loadedNodes.values().stream().filter(matchFilter).findFirst();
		if (loadedMatch.isPresent()) {
			return loadedMatch.get();
		}

		for (CommitTreeNode node : commitTreeIndex.getAllNodes(branchName)) {
			node.adopt(this);
			loadedNodes.put(node.getRevision(), node);

			if (matchFilter.test(node)) {
				return node;
			}
		}

		return null;
	}

	/** Retrieves the {@link ICommitTreeNode node} for the given revision. */
	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) throws StorageException {
		return resolveNode(commitTreeRevision);
	}

	/** Returns the latest contained revision by branch. */
	@Override
	public UnmodifiableMap<String, String> getLatestContainedRevisionByBranch() {
		return CollectionUtils.asUnmodifiable(latestContainedRevisionByBranch);
	}

	/** Performs a rollback by deleting all nodes after the given branch-specific timestamp. */
	/* package */ void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// An empty map is a no-op and leaves the tree unchanged.
		if (timestampByBranch.isEmpty()) {
			return;
		}

		String rollbackBranchName = CollectionUtils.getAny(timestampByBranch.keySet());

		// A lone precommit branch is dropped entirely, whatever timestamp was given.
		if (timestampByBranch.size() == 1 && PreCommitUtils.isPrecommitBranch(rollbackBranchName)) {
			applyPrecommitRollback(rollbackBranchName);
			return;
		}

		// note: we rely on timestamp order and parent/child order for evaluation here
		Set<CommitTreeRevision> deletedRevisions = new HashSet<>();
		Set<CommitTreeNode> deletedNodes = new IdentityHashSet<>();
		List<CommitTreeNode> allNodes = getAllNodes();

		for (CommitTreeNode node : allNodes) {
			String branchName = node.getRevision().getBranchName();
			Long deletionTimestamp = timestampByBranch.get(branchName);
			if (containedInRollbackDeletion(node, deletionTimestamp, deletedRevisions)) {
				deletedRevisions.add(node.getRevision());
				deletedNodes.add(node);
			}
		}

		// The node instances are shared with deletedNodes, so the identity-based removal matches
		// them. The remaining list holds only the surviving nodes.
		allNodes.removeAll(deletedNodes);
		applyRollbackDeletions(allNodes, deletedRevisions, deletedNodes);
	}

	/** Prunes a precommit branch during rollback. */
	private void applyPrecommitRollback(String rollbackBranchName) throws StorageException {
		// Only nodes already in the index are found for the revision-based removals. Dirty nodes
		// of the branch are dropped by branch name instead.
		knownBranchNames.remove(rollbackBranchName);
		latestContainedRevisionByBranch.remove(rollbackBranchName);

		List<CommitTreeNode> deletedNodes = commitTreeIndex.getAllNodes(rollbackBranchName);
		List<CommitTreeRevision> deletedRevisions = CollectionUtils.map(deletedNodes, CommitTreeNode::getRevision);
		unprocessedRevisions.removeAll(deletedRevisions);
		dirtyNodes.removeIf(node -> node.getRevision().getBranchName().equals(rollbackBranchName));
		loadedNodes.keySet().removeAll(deletedRevisions);
		scheduledRevisionByAdjustedCommit.keySet()
				.removeIf(commit -> commit.getBranchName().equals(rollbackBranchName));
		commitTreeIndex.deleteNodes(new HashSet<>(deletedRevisions));
	}

	/** Applies the rollback deletions. */
	private void applyRollbackDeletions(List<CommitTreeNode> allNodes, Set<CommitTreeRevision> deletedRevisions,
			Set<CommitTreeNode> deletedNodes) throws StorageException {
		// Branch names are recomputed from the surviving nodes, so a branch whose nodes were all
		// deleted disappears.
		knownBranchNames.clear();
		for (CommitTreeNode node : allNodes) {
			knownBranchNames.add(node.getRevision().getBranchName());
		}

		// This must run before the loaded nodes are evicted below, because the walk back needs the
		// deleted nodes' parent lists. It must also run after knownBranchNames is rebuilt, so that
		// emptied branches lose their entry.
		rebuildLatestContainedRevision(deletedRevisions);

		unprocessedRevisions.removeAll(deletedRevisions);
		dirtyNodes.removeAll(deletedNodes);
		loadedNodes.keySet().removeAll(deletedRevisions);
		// Only nodes with an adjusted timestamp can have a scheduled entry. The filter also keeps
		// getAdjustedCommitDescriptor from being called on nodes without one.
		scheduledRevisionByAdjustedCommit.keySet().removeAll(CollectionUtils.filterAndMap(deletedNodes,
				node -> node.getAdjustedTimestamp().isPresent(), CommitTreeNode::getAdjustedCommitDescriptor));
		commitTreeIndex.deleteNodes(deletedRevisions);
	}

	/** Rebuilds the latest contained revision reference by branch after rollback. */
	private void rebuildLatestContainedRevision(Set<CommitTreeRevision> deletedRevisions) {
		// The keys are copied because entries are removed inside the loop.
		for (String branchName : new ArrayList<>(latestContainedRevisionByBranch.keySet())) {
			if (!knownBranchNames.contains(branchName)) {
				latestContainedRevisionByBranch.remove(branchName);
				continue;
			}

			// this should be safe as we know that there is at least one node on the new latest
			// revision
			CommitTreeRevision latestRevision = new CommitTreeRevision(
					latestContainedRevisionByBranch.get(branchName), branchName);

			// walk back along the branch until a non-deleted revision is found
			while (deletedRevisions.contains(latestRevision)) {
				// The walk reads deleted nodes from loadedNodes. This works only because
				// getAllNodes cached every node and applyRollbackDeletions evicts deleted
				// revisions only after this rebuild. For example, if c3 and c2 are deleted and c1
				// is kept, the latest revision moves from c3 to c1. Only the first parent on the
				// same branch is followed.
				Optional<CommitTreeRevision> branchParentRevision = loadedNodes.get(latestRevision)
						.getParentRevisions().stream()
						.filter(revision -> revision.getBranchName().equals(branchName)).findFirst();
				if (!branchParentRevision.isPresent()) {
					// no parent on same branch, mark revision as unknown and break loop
					latestContainedRevisionByBranch.remove(branchName);
					latestRevision = null;
					break;
				}

				latestRevision = branchParentRevision.get();
			}

			// update ccsm revision state
			if (latestRevision != null) {
				latestContainedRevisionByBranch.put(branchName, latestRevision.getRevision());
			}
		}
	}

	/** Returns true if the given node is contained in the rollback deletion and false otherwise. */
	private static boolean containedInRollbackDeletion(CommitTreeNode node, Long deletionTimestamp,
			Set<CommitTreeRevision> deletedRevisions) {

		// unprocessed nodes are deleted by default
		if (!node.getAdjustedTimestamp().isPresent()) {
			// A node without an adjusted timestamp is deleted on every branch, including branches
			// with no entry in the rollback map.
			return true;
		}

		// delete all nodes that are younger than the deletion timestamp for the branch
		if (deletionTimestamp != null && node.getAdjustedTimestamp().getAsLong() > deletionTimestamp) {
			return true;
		}

		// sanity check: assert that no parent is already deleted, as we expect that parents
		// always precede their children in order
		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			CCSMAssert.isFalse(deletedRevisions.contains(parentRevision),
					"Non-deleted node is not expected to have deleted parents!");
		}

		return false;

	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) throws StorageException {
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode == null) {
			return Optional.empty();
		}

		// If the branch's latest node is old enough, it is the answer and no full scan is needed.
		if (latestNode.getOriginalTimestamp() <= timestamp) {
			return Optional.of(latestNode.getRevision().getRevision());
		}

		return getAllNodes().stream()
				.filter(node -> node.getRevision().getBranchName().equals(branchName)
						&& node.getOriginalTimestamp() <= timestamp)
				.max(Comparator.comparing(CommitTreeNode::getOriginalTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/**
	 * Checks whether there is a scheduled revision with the given adjusted commit.
	 */
	public boolean hasScheduledAdjustedCommit(CommitDescriptor adjustedCommit) {
		return scheduledRevisionByAdjustedCommit.containsKey(adjustedCommit);
	}

	/** Returns the number of unprocessed revisions by branch name for the {@link #unprocessedRevisions} set. */
	@Override
	public Map<String, Integer> getUnprocessedRevisionsByBranch() {
		// Counts revisions per branch by summing ones. An empty set gives an empty map.
		return unprocessedRevisions.stream()
				.collect(Collectors.toMap(CommitTreeRevision::getBranchName, x -> 1, (a, b) -> a + b));
	}
}
