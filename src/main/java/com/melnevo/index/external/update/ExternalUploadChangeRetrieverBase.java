package com.melnevo.index.external.update;

import com.melnevo.index.utils.ExternalUploadUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverUtils;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.TimestampCorrectionIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Base class for {@link SolmeRioProcessorBase} that retrieve the next commit already present in the data uploaded by
 * external tools for a corresponding indexing job.
 *
 */
public abstract class ExternalUploadChangeRetrieverBase<T extends Serializable> extends SolmeRioProcessorBase {

	/** Interval in which we look for new commits to index. */
	private static final String SCHEDULING_INTERVAL_IN_SECONDS = "600";

	/** Maximum number of unprocessed commits per branch that are added to the commit tree. */
	private static final Integer MAX_UNPROCESSED_COMMITS_PER_BRANCH = 20;

	/** The commit last retrieved. <code>null</code> means start from the beginning. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true)
	public CommitDescriptor inputCommit;

	/** Index with timestamp corrections */
	@ASolmeRioFieldParameter(parameter = "timestamp-corrections", attribute = "rw-index")
	public TimestampCorrectionIndex timestampCorrectionIndex;

	/** Index with the first code commit per branch */
	@ASolmeRioFieldParameter(parameter = "first-code-commit", attribute = "rw-index")
	public FirstCodeCommitIndex firstCodeCommitIndex;

	/** Commit Descriptor index */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "rw-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	protected String defaultBranchName;

	@Override
	public CommitDescriptor process() throws StorageException {
		// Must run first: tree expansion and commit lookup both translate branch names through
		// defaultBranchName.
		init();
		try {
			CommitTree tree = getCommitTreeIndex().loadTree();
			Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
			Predicate<CommitTreeNode> isSchedulableFilter = getIsSchedulableFilter(branchToFirstCodeCommit);

			// The callback lets the retriever add newly uploaded commits to the tree while it
			// looks for the next node to index.
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(tree, inputCommit,
					currentTree -> expandCommitTree(currentTree), timestampCorrectionIndex,
					getRepositoryIdentifier(), isSchedulableFilter, getLogger());
			// With no node to index, the tree is still persisted, so changes made to it during the
			// search above are kept.
			if (commitTreeNode == null) {
				tree.persist();
				return null;
			}
			// Code uploads record the first code commit of each branch; non-code retrievers only
			// schedule branches that have such an entry.
			if (isCodeUpload()) {
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getAdjustedCommitDescriptor(), getLogger());
			} else {
				// A non-null result is a hints-only descriptor; the node is then not processed in
				// this run.
				CommitDescriptor skippedCommitsResult = checkForSkippedCommit(tree, branchToFirstCodeCommit,
						isSchedulableFilter, commitTreeNode);
				if (skippedCommitsResult != null) {
					return skippedCommitsResult;
				}
			}
			return processCommitTreeNode(commitTreeNode, tree, isSchedulableFilter);
		} catch (StorageException e) {
			// Storage failures are logged and yield null, so the tree is left as last persisted.
			getLogger().error(e.getMessage(), e);
			return null;
		} catch (RepositoryNeedsRollbackException e) {
			getLogger().warn(e.getMessage() + " Rollback requested to:\n" + e.getRollbackToAsSchedulingHints());
			// The tree is reset before the rollback descriptor is returned, so the next run starts
			// again from the rollback targets.
			RepositoryChangeRetrieverUtils.resetCommitTree(inputCommit, getCommitTreeIndex(), getLogger());
			return new RollbackRequestedCommitDescriptor(e.getRollbackToAsSchedulingHints());
		}
	}

	/** Sets up the processor */
	private void init() throws StorageException {
		getLogger().debug("Input commit is " + inputCommit);
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
	}

	/**
	 * <b>This method is only needed in a non-code-upload scenario:</b>
	 * <p>
	 * Some branches may not contain any code and therefore will not be indexed. These commits are marked as skipped in
	 * the tree.
	 * <p>
	 * This method checks if the node selected next for processing lies before the first code commit of its branch. If
	 * that is the case, all commits on that branch before the first code commit are marked as skipped and a hints-only
	 * result commit for scheduling is returned, otherwise <code>null</code>.
	 */
	private CommitDescriptor checkForSkippedCommit(CommitTree commitTree, Map<String, Long> branchToFirstCodeCommit,
			Predicate<CommitTreeNode> isSchedulableFilter, CommitTreeNode commitTreeNode) throws StorageException {
		String branchName = commitTreeNode.getAdjustedCommitDescriptor().getBranchName();
		Long firstCodeCommit = branchToFirstCodeCommit.get(branchName);
		// The schedulable filter only admits branches with an entry, so this is an inconsistency;
		// after logging, the node is processed normally.
		if (firstCodeCommit == null) {
			getLogger().error("First code commit entry missing for selected commit: "
					+ commitTreeNode.getAdjustedCommitDescriptor());
			return null;
		}
		// Strict comparison: with a first code commit at 1000, a selected node at 900 causes nodes
		// at 900 and 999 to be skipped, while a node at 1000 is kept.
		if (firstCodeCommit > commitTreeNode.getAdjustedCommitDescriptor().getTimestamp()) {
			// the selected commit lies before the first code commit
			commitTree.getAllNodes().stream()
					.filter(node -> isOnBranchBeforeTimestamp(node, branchName, firstCodeCommit))
					.forEach(node -> node.setState(ECommitTreeNodeState.SKIPPED));
			// Schedulable commits are recomputed after the skip marks, and the tree is persisted
			// before the hints are returned.
			List<CommitDescriptor> schedulingHints = commitTree.getAndUpdateSchedulableCommits(isSchedulableFilter);
			commitTree.persist();
			return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints);
		}
		return null;
	}

	/**
	 * Returns whether the given commit tree node is on the given branch and the adjusted timestamp is less than the
	 * given timestamp.
	 *
	 * @param node
	 *            the node to check.
	 * @param branchName
	 *            the branch name to check against.
	 * @param timestamp
	 *            the timestamp to check against.
	 * @return {@code true} if the node is on the given branch and has an earlier adjusted timestamp than the given
	 *         timestamp, {@code false} otherwise.
	 */
	private static boolean isOnBranchBeforeTimestamp(CommitTreeNode node, String branchName, Long timestamp) {
		// Nodes without an adjusted timestamp are never marked as skipped.
		return node.getRevision().getBranchName().equals(branchName) && node.getAdjustedTimestamp().isPresent()
				&& node.getAdjustedTimestamp().getAsLong() < timestamp;
	}

	/**
	 * Returns a {@link Predicate} to filter commit tree nodes for schedulability.
	 * <p>
	 * For code uploads, all nodes are schedulable. Otherwise only nodes on branches that already have a first code
	 * commit are schedulable.
	 */
	private Predicate<CommitTreeNode> getIsSchedulableFilter(Map<String, Long> branchToFirstCodeCommit) {
		if (isCodeUpload()) {
			return node -> true;
		}
		// Uses the adjusted descriptor's branch name, which must match the keys written by the
		// code upload.
		return node -> branchToFirstCodeCommit.containsKey(node.getAdjustedCommitDescriptor().getBranchName());
	}

	/**
	 * This method marks, whether this {@link ExternalUploadChangeRetrieverBase} handles code uploads.
	 */
	protected boolean isCodeUpload() {
		// Subclasses that handle code uploads override this to return true.
		return false;
	}

	/**
	 * Processes a commit tree node. Retrieves and processes the commit based on the current commit given in the
	 * {@link CommitTreeNode} and updates the commit tree.
	 *
	 * @param commitTreeNode
	 *            the node to be processed.
	 * @param commitTree
	 *            the commit tree to update with the results.
	 * @param isSchedulableFilter
	 *            a filter for schedulable nodes.
	 * @return the result commit.
	 */
	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode, CommitTree commitTree,
			Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {

		// The upload store is keyed by the artificial branch name and the original timestamp, not
		// the adjusted one.
		CommitDescriptor commit = ExternalUploadUtils.resolveNormalToArtificialBranchName(new CommitDescriptor(
				commitTreeNode.getRevision().getBranchName(), commitTreeNode.getOriginalTimestamp()), defaultBranchName);
		byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
		ConvenientStore accessStore = new ConvenientStore(new BranchCommitReadingStore(getUploadStore(), commitName));

		@SuppressWarnings("unchecked")
		T uploadedData = (T) StorageUtils.deserialize(accessStore.getWithString("#-#commit#-#"));

		processCommit(uploadedData, commit);

		// The node is marked as processed before the result is extracted, so it is not selected
		// again.
		commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);
		return RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(commitTreeNode, commitTree,
				timestampCorrectionIndex, getRepositoryIdentifier(), 
				currentTree -> expandCommitTree(currentTree), isSchedulableFilter, getLogger());
	}

	/**
	 * Updates the commit tree
	 *
	 * @param commitTree
	 *            the commit tree to be updated.
	 * @throws StorageException
	 */
	private void expandCommitTree(ICommitTree commitTree) throws StorageException {
		IStore rawUploadStore = getUploadStore();
		// The upload store uses artificial branch names, but the tree uses normal ones, so names
		// are converted before comparison.
		List<ParentedCommitDescriptor> commits = resolveArtificialToNormalBranchName(
				HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(rawUploadStore));
		// Counts already in the tree; the loop increments them locally so the cap also counts
		// commits added in this pass.
		Map<String, Integer> unprocessedByBranch = commitTree.getUnprocessedRevisionsByBranch();
		
		for (ParentedCommitDescriptor commit : commits) {
			// At most 20 unprocessed commits per branch are added per expansion; the rest are
			// added on later expansions once earlier ones are processed.
			if (unprocessedByBranch.getOrDefault(commit.getBranchName(), 0).intValue() >= MAX_UNPROCESSED_COMMITS_PER_BRANCH.intValue()) {
				// Limit the number of unprocessed commits per branch in the commit tree.
				continue;
			}
			// Revisions are decimal timestamps. A missing branch yields "0", so all its commits
			// count as new. With a latest revision of "1700", only commits after 1700 are added.
			String latestRevision = commitTree.getLatestContainedRevisionByBranch().getOrDefault(commit.getBranchName(),
					"0");
			long timestamp = Long.parseLong(latestRevision);
			if (commit.getTimestamp() > timestamp) {
				unprocessedByBranch.merge(commit.getBranchName(), 1, (oldVal, one) -> oldVal.intValue() + one.intValue());
				List<CommitTreeRevision> parentRevisions = new ArrayList<>();
				if (commit.getFirstParentCommit() != null) {
					CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
					// A commit whose first parent is not in the tree is not added; it can be added
					// on a later expansion. Commits without a parent are added as roots.
					if (!commitTree.nodeExists(parentRevision)) {
						continue;
					}
					parentRevisions.add(parentRevision);
				}
				addNode(commitTree, commit, parentRevisions);
			}
		}
	}

	/**
	 * Add node to commit tree.
	 * 
	 * @param commitTree
	 *            commit tree
	 * @param commit
	 *            commit
	 * @param parentRevisions
	 *            first parent of commit
	 * @throws StorageException
	 */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		try {
			// Inconsistencies reported as an AssertionError are logged, and the commit is left out
			// of the tree instead of aborting the expansion.
			commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions);
		} catch (AssertionError e) {
			getLogger().error(
					"Encountered inconsistency for external upload commit " + commit.toStringWithParents()
							+ ". External upload occurred on " + DateUtils.getUiFormattedDateString(commit.getTimestamp())
							+ ". Default branch name is " + defaultBranchName + ".", e);
		}
	}

	/**
	 * Translates artificial branch names to normal branch names
	 */
	private List<ParentedCommitDescriptor> resolveArtificialToNormalBranchName(
			List<ParentedCommitDescriptor> commits) {
		return CollectionUtils.map(commits,
				commit -> ExternalUploadUtils.resolveArtificialToNormalBranchName(commit, defaultBranchName));
	}

	/**
	 * The revision string must stay the decimal timestamp, because expandCommitTree parses it back
	 * with Long.parseLong.
	 */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/**
	 * Returns instance of {@link CommitTreeIndex}.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Returns corresponding store of uploaded commits.
	 */
	protected abstract IStore getUploadStore();

	/**
	 * Returns identifier of the repository.
	 */
	protected abstract String getRepositoryIdentifier();

	/**
	 * Processes a commit.
	 */
	protected abstract void processCommit(T data, CommitDescriptor commit) throws StorageException;

	/**
	 * Creates a trigger for the given block that automatically triggers this processor.
	 */
	public static void createTrigger(String name, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder builder = new TriggerBuilder(name);
		createPeriodicTrigger(proxy, builder);
	}

	/**
	 * Default implementation to create a periodic trigger.
	 * <p>
	 * Simply inheriting processors can customize the scheduling parameter or add triggers in addition to this default
	 * trigger.
	 */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy, TriggerBuilder builder)
			throws ProjectConfigurationException {

		// Polls for new uploads every 600 seconds.
		builder.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, SCHEDULING_INTERVAL_IN_SECONDS);
		builder.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS, "2");

		// Other triggers are only isolated from the output of this trigger.
		builder.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());

		// Mark this trigger as low priority.
		builder.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, Boolean.toString(true));

		proxy.createTrigger(builder);
	}

}
