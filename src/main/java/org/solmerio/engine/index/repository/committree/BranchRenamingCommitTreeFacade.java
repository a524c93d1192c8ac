/*
 * Presents a commit tree to callers in original branch names, while the wrapped tree stores and
 * looks up only transformed names. Branch names and revisions coming in are renamed through the
 * rename handler before delegation. Nodes and branch-keyed maps going out are unrenamed. The
 * handler's rename mapping is read from the CommitTreeIndex in the constructor when the
 * transformation has rules, and persist() writes it back under this class's simple name. Calls
 * about scheduling, processing state and descriptor lookup are passed straight through without
 * renaming.
 */
package org.solmerio.engine.index.repository.committree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Facade for {@link IChangeRetrieverCommitTree} adjusting branch names during
 * interaction with the commit-tree based on a given branch transformation.
 */
public class BranchRenamingCommitTreeFacade implements IChangeRetrieverCommitTree {

	/** Wrapped {@link IChangeRetrieverCommitTree}. */
	private final IChangeRetrieverCommitTree commitTree;

	/** Handles the necessary renaming of branch names. */
	private final IBranchRenameHandler branchRenameHandler;

	/** {@link CommitTreeIndex} used for persisting and restoring the mapping. */
	private final CommitTreeIndex commitTreeIndex;

	/**
	 * Creates a BranchRenamingCommitTreeFacade and initially loads the commit tree
	 * from the {@link CommitTreeIndex}.
	 *
	 * If you can pass the commitTree directly, use
	 * {@link #BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree, ILogger, StringTransformation, CommitTreeIndex)}
	 */
	public BranchRenamingCommitTreeFacade(ILogger logger, StringTransformation branchTransformation,
			CommitTreeIndex commitTreeIndex) throws StorageException {
		// Loads the tree from the index before the other constructor runs, so a StorageException
		// from loadTree escapes here and no facade is created.
		this(commitTreeIndex.loadTree(), logger, branchTransformation, commitTreeIndex);
	}

	public BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree commitTree, ILogger logger,
			StringTransformation branchTransformation, CommitTreeIndex commitTreeIndex) throws StorageException {
		this.commitTree = commitTree;
		this.commitTreeIndex = commitTreeIndex;
		// Without transformation rules the stored mapping is never read, and the handler is a
		// no-op variant in place of the caching one.
		if (branchTransformation.containsTransformations()) {
			PairList<String, String> sortedRenameMapping = loadSortedRenameMapping();
			this.branchRenameHandler = new CachingBranchRenameHandler(logger, branchTransformation,
					sortedRenameMapping);
		} else {
			branchRenameHandler = new NopBranchRenameHandler();
		}
	}

	/** Loads the previously stored mapping from the {@link CommitTreeIndex}. */
	@SuppressWarnings("unchecked")
	private PairList<String, String> loadSortedRenameMapping() throws StorageException {
		// The unchecked cast holds because persist() stores the handler's PairList under this same
		// key.
		PairList<String, String> sortedRenameMapping = (PairList<String, String>) commitTreeIndex
				.getAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName());
		// Nothing stored yet under the key, for example on the first run, yields an empty mapping
		// rather than null, so the caching handler starts from scratch.
		if (sortedRenameMapping == null) {
			return new PairList<>();
		} else {
			return sortedRenameMapping;
		}
	}

	@Override
	public String getDefaultBranchName() {
		return commitTree.getDefaultBranchName();
	}

	@Override
	public void setDefaultBranchName(String defaultBranchName) {
		// The wrapped tree receives the transformed name, like every other branch name this facade
		// passes in.
		commitTree.setDefaultBranchName(renameBranch(defaultBranchName));
	}

	@Override
	public void persist() throws StorageException {
		// The tree is written first and the mapping after it, so a StorageException from the tree
		// leaves the previously stored mapping in place.
		commitTree.persist();

		// get data set by the branchRenameHandler and persist it using the CommitTreeIndex
		PairList<String, String> sortedRenameMapping = branchRenameHandler.getSortedMapping();
		commitTreeIndex.storeAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName(), sortedRenameMapping);
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) throws StorageException {
		return commitTree.nodeExists(renameBranch(revision));
	}

	@Override
	public List<ICommitTreeNode> getAllNodes() throws StorageException {
		// Every node is wrapped so that its revision and parent revisions are reported in original
		// branch names.
		return CollectionUtils.map(commitTree.getAllNodes(),
				node -> new BranchRenamingCommitTreeNode(node));
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent) {
		// The revision, each parent revision and the injected parent are all renamed, so the added
		// node and its links refer only to transformed branch names.
		commitTree.addNode(renameBranch(revision), timestamp, renameBranch(parentRevisions), errorHandler,
				renameBranch(injectedParent));
	}

	@Override
	public Map<String, String> getLatestContainedRevisionByBranch() {
		Map<String, String> result = new HashMap<>();
		// Only the branch-name keys are unrenamed; the revision values are copied unchanged. If
		// two stored keys unrename to the same name, HashMap.put keeps whichever entry the loop
		// reaches last.
		for (Map.Entry<String, String> entry : commitTree.getLatestContainedRevisionByBranch()
				.entrySet()) {
			result.put(unrenameBranch(entry.getKey()), entry.getValue());
		}
		return result;
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) throws StorageException {
		// The lookup runs on the transformed name, because the wrapped tree holds no other.
		return commitTree.resolveLatestRevisionBefore(renameBranch(branchName), timestamp);
	}

	/** Renames the branch name of the given {@link CommitDescriptor}. */
	private CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		return branchRenameHandler.renameBranch(commitDescriptor);
	}

	/** Renames the given branchName. */
	public String renameBranch(String branchName) {
		return branchRenameHandler.renameBranch(branchName);
	}

	/** Unrenames the given branchName. */
	public String unrenameBranch(String branchName) {
		return branchRenameHandler.unrenameBranch(branchName);
	}

	/** Renames the given {@link CommitTreeRevision}. */
	private CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		return branchRenameHandler.renameBranch(revision);
	}

	/** Unrenames the given {@link CommitTreeRevision}. */
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return branchRenameHandler.unrenameBranch(revision);
	}

	/** Renames all the given {@link CommitTreeRevision}s. */
	private List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		return branchRenameHandler.renameBranch(revisions);
	}

	/** Unrenames all the given {@link CommitTreeRevision}s. */
	private List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return branchRenameHandler.unrenameBranch(revisions);
	}

	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, ILogger logger) throws StorageException, RepositoryNeedsRollbackException {
		return commitTree.findScheduledNodeByAdjustedCommitDescriptor(commit, logger);
	}

	@Override
	public boolean hasSchedulableNodes(Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {
		return commitTree.hasSchedulableNodes(isSchedulableFilter);
	}

	@Override
	public List<CommitDescriptor> getAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {
		return commitTree.getAndUpdateSchedulableCommits(isSchedulableFilter);
	}

	@Override
	public List<CommitTreeNode> getLoadedUnprocessedNodes() {
		return commitTree.getLoadedUnprocessedNodes();
	}

	@Override
	public CommitTreeNode getNextSchedulableNode(Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {
		return commitTree.getNextSchedulableNode(isSchedulableFilter);
	}

	@Override
	public Map<String, Integer> getUnprocessedRevisionsByBranch() {
		Map<String, Integer> result = new HashMap<>();
		// The same key-only unrenaming as for the latest contained revisions; the counts are
		// copied unchanged.
		for (Map.Entry<String, Integer> entry : commitTree.getUnprocessedRevisionsByBranch().entrySet()) {
			result.put(unrenameBranch(entry.getKey()), entry.getValue());
		}
		return result;
	}

	@Override
	public boolean hasScheduledNodes() {
		return commitTree.hasScheduledNodes();
	}

	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) throws StorageException {
		// Null from the wrapped tree is returned as null and is not wrapped, so callers can still
		// test whether a node was found.
		ICommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(renameBranch(branchName), timestamp);
		if (node == null) {
			return null;
		} else {
			return new BranchRenamingCommitTreeNode(node);
		}
	}

	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) throws StorageException {
		// The revision is renamed before the lookup, and a found node is wrapped so that it
		// reports the original names.
		ICommitTreeNode node = commitTree.getNodeByRevision(renameBranch(commitTreeRevision));
		if (node == null) {
			return null;
		} else {
			return new BranchRenamingCommitTreeNode(node);
		}
	}

	/**
	 * Being a non-static inner class, each wrapper uses the enclosing facade's rename handler, so
	 * unrenaming follows the mapping as it stands at the time of the call.
	 */
	private class BranchRenamingCommitTreeNode implements ICommitTreeNode {

		private final ICommitTreeNode node;

		public BranchRenamingCommitTreeNode(ICommitTreeNode node) {
			this.node = node;
		}

		@Override
		public CommitTreeRevision getRevision() {
			// Unrenamed on every call instead of once at construction, so the result tracks the
			// handler's current mapping.
			return unrenameBranch(node.getRevision());
		}

		@Override
		public long getOriginalTimestamp() {
			// Timestamps and state carry no branch name and are returned unchanged.
			return node.getOriginalTimestamp();
		}

		@Override
		public List<CommitTreeRevision> getParentRevisions() {
			// Parent revisions are unrenamed as a list in a single handler call.
			return unrenameBranch(node.getParentRevisions());
		}

		@Override
		public OptionalLong getAdjustedTimestamp() {
			return node.getAdjustedTimestamp();
		}

		@Override
		public ECommitTreeNodeState getState() {
			return node.getState();
		}

		@Override
		public String toString() {
			// The text comes from the wrapped node, so it shows the transformed branch names, not
			// the original ones.
			return node.toString();
		}
	}

}
