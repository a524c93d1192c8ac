/*
 * Picks the next uploaded commit from a persisted commit tree, reads that commit's serialized
 * payload from the upload store and hands it to a subclass. process() loads the tree and the
 * per-branch first-code-commit timestamps, then lets RepositoryChangeRetrieverUtils choose the
 * next schedulable node while expandCommitTree feeds new upload-store commits into the tree. The
 * chosen node is then skipped, processed, or nothing is returned. Upload-store branch names are
 * artificial and are mapped to normal names through defaultBranchName, which init() must set
 * before any expansion or processing. Subclasses supply the tree index, upload store, repository
 * identifier and payload handling, and may flag code uploads. The static methods set up a periodic
 * low-priority trigger.
 */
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
 * Base class for change retrievers of external uploads.
 */
public abstract class ExternalUploadChangeRetrieverBase<T extends Serializable> extends SolmeRioProcessorBase {

	/**
	 * Passed to the trigger as its period, so a retriever runs every 600 seconds.
	 */
	private static final String SCHEDULING_INTERVAL_IN_SECONDS = "600";

	/**
	 * Caps the unprocessed revisions expandCommitTree lets one branch hold: once a branch reaches
	 * 20, its further upload commits are not added in that call.
	 */
	private static final Integer MAX_UNPROCESSED_COMMITS_PER_BRANCH = 20;

	/**
	 * Optional; passed both to node extraction and to the tree reset on rollback.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true)
	public CommitDescriptor inputCommit;

	@ASolmeRioFieldParameter(parameter = "timestamp-corrections", attribute = "rw-index")
	public TimestampCorrectionIndex timestampCorrectionIndex;

	@ASolmeRioFieldParameter(parameter = "first-code-commit", attribute = "rw-index")
	public FirstCodeCommitIndex firstCodeCommitIndex;

	/** In case non-normalized branch names are used, we want to extract the canonical name of the default branch */
	protected String defaultBranchName;

	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "rw-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	@Override
	public CommitDescriptor process() throws StorageException {
		// Must run first, since expandCommitTree and processCommitTreeNode both resolve branch
		// names with defaultBranchName.
		init();

		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
			Predicate<CommitTreeNode> isSchedulableFilter = getIsSchedulableFilter(branchToFirstCodeCommit);
			// Returns the next node to process and expands the tree through the callback on the
			// way; the filter decides which nodes may be scheduled.
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(commitTree,
					inputCommit, tree -> expandCommitTree((ICommitTree) tree), timestampCorrectionIndex,
					getRepositoryIdentifier(), isSchedulableFilter, getLogger());

			// Nothing is left to process, but the tree is still persisted so that expansion done
			// during extraction is stored.
			if (commitTreeNode == null) {
				commitTree.persist();
				return null;
			}

			// A code upload records its adjusted commit as a first code commit of its branch;
			// other uploads are instead checked against that record.
			if (isCodeUpload()) {
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getAdjustedCommitDescriptor(), getLogger());
			} else {
				// A non-null result means the node was marked skipped and only scheduling hints go
				// back, so the payload is never read.
				CommitDescriptor skippedCommitsResult = checkForSkippedCommit(commitTree, branchToFirstCodeCommit,
						isSchedulableFilter, commitTreeNode);
				if (skippedCommitsResult != null) {
					return skippedCommitsResult;
				}
			}

			return processCommitTreeNode(commitTreeNode, commitTree, isSchedulableFilter);

		} catch (StorageException e) {
			// Storage failures are logged and reported as no result instead of being thrown.
			getLogger().error(e.getMessage(), e);
			return null;
		} catch (RepositoryNeedsRollbackException e) {
			getLogger().warn(e.getMessage() + " Rollback requested to:\n" + e.getRollbackToAsSchedulingHints());

			// Resets the stored commit tree for the input commit; the returned descriptor carries
			// the rollback hints to the scheduler.
			RepositoryChangeRetrieverUtils.resetCommitTree(inputCommit, getCommitTreeIndex(), getLogger());

			return new RollbackRequestedCommitDescriptor(e.getRollbackToAsSchedulingHints());
		}
	}

	private void init() throws StorageException {
		// Runs on every process() call, so the default branch name is read fresh each run.
		getLogger().debug("Input commit is " + inputCommit);

		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
	}

	/**
	 * Marks the commit as skipped if it precedes the first code commit of its branch and returns a hints-only
	 * {@link CommitDescriptor} for the scheduler. Returns {@code null} if the commit is not skipped.
	 */
	private CommitDescriptor checkForSkippedCommit(CommitTree commitTree, Map<String, Long> branchToFirstCodeCommit,
			Predicate<CommitTreeNode> isSchedulableFilter, CommitTreeNode commitTreeNode) throws StorageException {
		// The lookup uses the branch of the node's adjusted descriptor.
		Long firstCodeCommit = branchToFirstCodeCommit.get(commitTreeNode.getAdjustedCommitDescriptor().getBranchName());
		// A missing entry is logged and null is returned, so process() goes on to process this
		// commit normally.
		if (firstCodeCommit == null) {
			getLogger().error(
					"First code commit entry missing for selected commit: "
							+ commitTreeNode.getAdjustedCommitDescriptor());
			return null;
		}
		// Only strictly earlier commits are skipped: with a first code commit at 5000, a commit at
		// 4000 is skipped while one at 5000 is processed.
		if (firstCodeCommit > commitTreeNode.getAdjustedCommitDescriptor().getTimestamp()) {
			commitTreeNode.setState(ECommitTreeNodeState.SKIPPED);
			// After marking, the schedulable commits are recomputed with the same filter and the
			// tree is persisted so the SKIPPED state is stored.
			List<CommitDescriptor> schedulingHints = commitTree.getAndUpdateSchedulableCommits(isSchedulableFilter);

			commitTree.persist();

			return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints);
		}
		return null;
	}

	/** Returns a filter that determines if a commit is schedulable. */
	private Predicate<CommitTreeNode> getIsSchedulableFilter(Map<String, Long> branchToFirstCodeCommit) {
		// Code uploads accept every node; other uploads accept a node only if its branch has a
		// first-code-commit entry, e.g. with only "main" in the map, a node on "feature" is not
		// schedulable.
		if (isCodeUpload()) {
			return node -> true;
		} else {
			return node -> branchToFirstCodeCommit
					.containsKey(node.getAdjustedCommitDescriptor().getBranchName());
		}
	}

	/**
	 * Whether the upload is a code upload or a non-code upload.
	 */
	protected boolean isCodeUpload() {
		// Subclasses return true for code uploads, which then fill the first-code-commit index
		// instead of being checked against it.
		return false;
	}

	/**
	 * Processes the uploaded commit belonging to the commit tree node.
	 *
	 * @return the commit descriptor to which the change should go.
	 */
	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode, CommitTree commitTree,
			Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {
		// Builds the descriptor from the revision's branch and the node's original timestamp, not
		// the adjusted descriptor, then maps the branch to its artificial name.
		CommitDescriptor artificialCommitDescriptor = ExternalUploadUtils
				.resolveNormalToArtificialBranchName(new CommitDescriptor(commitTreeNode.getRevision().getBranchName(),
						commitTreeNode.getOriginalTimestamp()), defaultBranchName);
		// The upload store keeps its commits under the artificial branch name
		byte[] commitName = BranchedStoreUtils.createCommitName(artificialCommitDescriptor.getBranchName(),
				artificialCommitDescriptor.getTimestamp());
		// Views the upload store as of this one commit.
		ConvenientStore accessStore = new ConvenientStore(new BranchCommitReadingStore(getUploadStore(), commitName));
		// Reads the payload stored under the fixed key in that view; the cast to T is unchecked.
		T commit = (T) StorageUtils.deserialize(accessStore.getWithString("#-#commit#-#"));

		// The subclass receives the artificial-branch descriptor, not the normal one.
		processCommit(commit, artificialCommitDescriptor);

		// Marked processed before the result is extracted, so that the persist inside extraction
		// stores this state.
		commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);
		return RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(commitTreeNode, commitTree,
				timestampCorrectionIndex, getRepositoryIdentifier(), tree -> expandCommitTree((ICommitTree) tree),
				isSchedulableFilter, getLogger());
	}

	/** Expands the commit tree with the changes from the upload store. */
	private void expandCommitTree(ICommitTree commitTree) throws StorageException {
		IStore rawUploadStore = getUploadStore();

		// Upload commits carry artificial branch names; they are mapped to normal names before
		// being compared with tree revisions.
		List<ParentedCommitDescriptor> commits = resolveArtificialToNormalBranchName(
				HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(rawUploadStore));
		// These counts are incremented below, so the cap also covers commits added during this
		// call.
		Map<String, Integer> unprocessedByBranch = commitTree.getUnprocessedRevisionsByBranch();

		for (ParentedCommitDescriptor commit : commits) {
			// A branch already holding 20 unprocessed revisions gets no new nodes here.
			if (unprocessedByBranch.getOrDefault(commit.getBranchName(), 0) >= MAX_UNPROCESSED_COMMITS_PER_BRANCH) {
				continue;
			}

			// Revisions are decimal timestamps (see toCommitTreeRevision); a branch absent from
			// the tree defaults to "0". With latest "1000", commits at 1000 or earlier are skipped
			// and 1001 is added.
			String latestRevision = commitTree.getLatestContainedRevisionByBranch()
					.getOrDefault(commit.getBranchName(), "0");
			long timestamp = Long.parseLong(latestRevision);
			if (commit.getTimestamp() <= timestamp) {
				continue;
			}

			// Counted before the parent check, so a commit dropped for a missing parent still uses
			// up one of its branch's slots in this call.
			unprocessedByBranch.merge(commit.getBranchName(), 1, Integer::sum);

			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			// Only the first parent is linked; a commit without one gets an empty parent list.
			if (commit.getFirstParentCommit() != null) {
				CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
				// A commit whose parent is not yet in the tree is left out of this call.
				if (!commitTree.nodeExists(parentRevision)) {
					continue;
				}
				parentRevisions.add(parentRevision);
			}
			addNode(commitTree, commit, parentRevisions);
		}
	}

	/** Adds a new commit node. Logs errors instead of throwing if the commit is not acceptable. */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		// An AssertionError from the tree is logged with the commit, its parents, the upload time
		// and the default branch; the node is not added and expansion continues with the next
		// commit.
		try {
			commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions);
		} catch (AssertionError e) {
			getLogger().error(
					"Encountered inconsistency for external upload commit " + commit.toStringWithParents()
							+ ". External upload occurred on "
							+ DateUtils.getUiFormattedDateString(commit.getTimestamp())
							+ ". Default branch name is " + defaultBranchName + ".", e);
		}
	}

	private List<ParentedCommitDescriptor> resolveArtificialToNormalBranchName(List<ParentedCommitDescriptor> commits) {
		// Each commit is mapped through ExternalUploadUtils with defaultBranchName, which init()
		// must have set.
		return CollectionUtils.map(commits,
				commit -> ExternalUploadUtils.resolveArtificialToNormalBranchName(commit, defaultBranchName));
	}

	/** Converts a {@link CommitDescriptor} into a {@link CommitTreeRevision}. */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// The revision string is the decimal timestamp, which expandCommitTree parses back with
		// Long.parseLong.
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/**
	 * Supplies the tree that process() loads and that is reset on rollback.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Read both to expand the tree and to fetch each processed commit's payload.
	 */
	protected abstract IStore getUploadStore();

	protected abstract String getRepositoryIdentifier();

	/**
	 * Called once per processed node with the deserialized payload and the artificial-branch
	 * descriptor; once it returns, the node is marked processed.
	 */
	protected abstract void processCommit(T commit, CommitDescriptor commitDescriptor) throws StorageException;

	/**
	 * Creates a new trigger with default settings.
	 */
	public static void createTrigger(String blockName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Delegates to createPeriodicTrigger with a fresh builder for the block name.
		TriggerBuilder changeTrigger = new TriggerBuilder(blockName);
		createPeriodicTrigger(proxy, changeTrigger);
	}

	/**
	 * Creates a new trigger with default settings.
	 */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy, TriggerBuilder changeTrigger)
			throws ProjectConfigurationException {
		// Sets a 600-second period, two warm-up iterations, output-isolated concurrency and low
		// priority, then registers the trigger through the proxy.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, SCHEDULING_INTERVAL_IN_SECONDS);
		changeTrigger.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS, "2");
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());
		changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, Boolean.toString(true));
		proxy.createTrigger(changeTrigger);
	}
}
