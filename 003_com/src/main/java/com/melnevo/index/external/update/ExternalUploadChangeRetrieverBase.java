package com.melnevo.index.external.update;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeRetriever;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.TimestampCorrectionIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base for implementations detecting changes to external upload repositories.
 * Iterates all new commits from the external entity and forwards them to
 * implementations of this base class. Also keeps the repositoryLogIndex and
 * timestampCorrectionIndex up-to-date.
 * <ul>
 * <li>An implementation of this method is expected to read the commit data from
 * an external entity or to process a commit. The actual format should be
 * abstracted from this potential consumer by de-/serializing this format to a
 * Java implementation, the generic type {@link T}.
 * <li>It is also the responsibility of the consumer to cause a
 * {@link IStore#persist()} operation.
 * </ul>
 */
public abstract class ExternalUploadChangeRetrieverBase<T extends Serializable>
		extends SolmeRioProcessorBase {
	/** Interval of the implementations trigger. */
	private static final String SCHEDULING_INTERVAL_IN_SECONDS = "60";

	/** Convenient identifier of the parameter. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.", optional = true)
	public CommitDescriptor inputCommit;

	/** The repository log index. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index", description = "The repository log index.")
	public RepositoryLogIndex logIndex;

	/** The repository log file index. */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index", description = "The repository log file index.")
	public RepositoryLogFileIndex logFileIndex;

	/** The timestamp correction index. */
	@ASolmeRioFieldParameter(parameter = "timestamp-corrections", attribute = "rw-index", description = "The timestamp correction index.")
	public TimestampCorrectionIndex timestampCorrectionIndex;

	/**
	 * The commit descriptor index. Used to determine the default branch name.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "rw-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Name of the default branch. */
	protected String mainBranchName;

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor process() throws StorageException {
		// Without a default branch name there is no basis for the artificial/normal branch
		// mapping. The tree is not loaded and null is returned.
		if (!commitDescriptorIndex.hasDefaultBranchName()) {
			// we haven't setup anything, we can skip all the work
			return null;
		}

		// Kept in a field because expandCommitTree and both log writers map branch names against
		// it. It must be set before any of them runs.
		mainBranchName = commitDescriptorIndex.getDefaultBranchName();

		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			// expandCommitTree is passed as a callback, so newly uploaded commits can be added to
			// the tree before the next node is chosen.
			CommitTreeNode commitTreeNode = RepositoryChangeRetriever
					.extractNextCommitTreeNode(commitTree, inputCommit,
							tree -> expandCommitTree((ICommitTree) tree),
							timestampCorrectionIndex,
							getRepositoryIdentifier());

			// With no node left to process, the tree is still persisted so that nodes added by
			// expansion are kept.
			if (commitTreeNode == null) {
				commitTree.persist();
				return null;
			}
			return processCommitTreeNode(commitTreeNode, commitTree);
		} catch (StorageException e) {
			getLogger().error("Processing failed: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The actual heavy lifting under the hood.
	 *
	 * @throws StorageException
	 *             if anything goes wrong with the data stores.
	 */
	private CommitDescriptor processCommitTreeNode(
			CommitTreeNode commitTreeNode, CommitTree commitTree)
			throws StorageException {

		// The tree holds normal branch names, but the upload store is keyed by the artificial
		// form. The name is mapped back before the store commit name is built.
		CommitDescriptor artificialCommitDescriptor = ExternalUploadServiceBase
				.resolveNormalToArtificialBranchName(
						new CommitDescriptor(commitTreeNode.getRevision()
								.getBranchName(), commitTreeNode
								.getOriginalTimestamp()), mainBranchName);

		// the commit descriptor is artificial. We need (convert and) find the
		// actual stored commit
		byte[] commitName = BranchedStoreUtils.createCommitName(
				artificialCommitDescriptor.getBranchName(),
				artificialCommitDescriptor.getTimestamp());

		// Reads the upload store as it stood at exactly this branch and timestamp.
		ConvenientStore accessStore = new ConvenientStore(
				new BranchCommitReadingStore(getUploadStore(), commitName));

		// The cast to T is erased. A stored object of another type only fails where the subclass
		// uses it as T.
		@SuppressWarnings("unchecked")
		T commit = (T) StorageUtils.deserialize(accessStore
				.getWithString("#-#commit#-#"));

		processCommit(commit, artificialCommitDescriptor);

		// A node is marked processed only after processCommit returns. A StorageException from
		// processCommit is caught in process, which leaves the node unmarked and the tree
		// unpersisted.
		commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);

		// Persists the tree and selects the result commit; expansion is passed again for the same
		// reason as in process.
		return RepositoryChangeRetriever.extractResultCommitAndPersist(
				commitTreeNode, commitTree, timestampCorrectionIndex,
				getRepositoryIdentifier(),
				tree -> expandCommitTree((ICommitTree) tree));
	}

	/**
	 * Updates the commit tree with new uploaded commits.
	 */
	private void expandCommitTree(ICommitTree commitTree)
			throws StorageException {
		IStore rawUploadStore = getUploadStore();
		List<ParentedCommitDescriptor> commits = resolveArtificialToNormalBranchName(
				HistoryUtils
						.extractCommitDescriptorsFromRawBranchedStore(rawUploadStore));

		for (ParentedCommitDescriptor commit : commits) {
			// Only commits newer than the newest revision the tree already holds for their branch
			// are added. A branch with no revision defaults to "0", so every positive timestamp
			// passes. Example: if the latest is "1500", a commit at 1500 is skipped and one at
			// 1501 is added.
			String latestRevision = commitTree.getLatestContainedRevisionByBranch()
					.getOrDefault(commit.getBranchName(), "0");
			// Revisions are decimal timestamps produced by toCommitTreeRevision, so this parse
			// holds for them; any other revision string throws NumberFormatException.
			long timestamp = Long.parseLong(latestRevision);
			if (commit.getTimestamp() <= timestamp) {
				continue;
			}
			List<CommitTreeRevision> parentRevisions = new ArrayList<CommitTreeRevision>();
			// Only the first parent is linked. A commit without one becomes a root node.
			if (commit.getFirstParentCommit() != null) {
				parentRevisions.add(toCommitTreeRevision(commit
						.getFirstParentCommit()));
			}
			commitTree.addNode(toCommitTreeRevision(commit),
					commit.getTimestamp(), parentRevisions);
		}
	}

	private List<ParentedCommitDescriptor> resolveArtificialToNormalBranchName(
			List<ParentedCommitDescriptor> commits) {
		return CollectionUtils.map(commits, commit -> ExternalUploadServiceBase
				.resolveArtificialToNormalBranchName(commit, mainBranchName));
	}

	/** Helper method to convert a commit descriptor into a commit tree revision */
	private static CommitTreeRevision toCommitTreeRevision(
			CommitDescriptor commit) {
		// The revision id is the decimal timestamp, e.g. 1500 becomes "1500"; expandCommitTree
		// parses it back.
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()),
				commit.getBranchName());
	}
	/**
	 * Returns the {@link CommitTreeIndex} whose tree is to be updated.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/** Gets the raw upload store containing the branched commits. */
	protected abstract IStore getUploadStore();

	/** Returns the repository's configured ID. */
	protected abstract String getRepositoryIdentifier();

	/**
	 * Implementations are expected to process the {@link Serializable} data and
	 * generate the appropriate target data. However, anything that does not
	 * exhibit a {@link StorageException}.
	 *
	 * @param commit
	 *            the current commit that is to be considered.
	 * @param artificialCommit
	 *            the commit descriptor as it was used to store the artifacts in
	 *            the {@link BranchCommitUtils}-maintained format.
	 * @throws StorageException
	 *             if the artifact consumption includes operations with an
	 *             {@link IStore} whose {@link IStore#persist()} was not called.
	 */
	protected abstract void processCommit(T commit,
			CommitDescriptor artificialCommit) throws StorageException;

	/**
	 * Helper method for creating trigger builders that only differ in their
	 * name and block reference.
	 */
	public static void createTrigger(String blockName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		createPeriodicTrigger(proxy, new TriggerBuilder(blockName));
	}

	/** Helper method to create a periodic trigger. */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy,
			TriggerBuilder changeTrigger) throws ProjectConfigurationException {
		// Runs every 60 seconds, output-isolated and at low priority.
		changeTrigger
				.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
						SCHEDULING_INTERVAL_IN_SECONDS);
		changeTrigger.setSchedulingParameter(
				ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());
		changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO,
				Boolean.toString(true));
		proxy.createTrigger(changeTrigger);
	}
	/**
	 * Writes a repository log entry into the {@link #logIndex} ensuring
	 * uniqueness in the timestamps in the {@link #timestampCorrectionIndex}.
	 */
	protected RepositoryLogEntry writeRepositoryLogEntry(
			CommitDescriptor artificialCommit, String revisionPrefix,
			String commitMessage, String commitUser, int numAddedFiles,
			int numEditedFiles, int numDeletedFiles) throws StorageException {

		// Log entries carry the normal branch name, not the artificial one.
		CommitDescriptor commit = ExternalUploadServiceBase
				.resolveArtificialToNormalBranchName(artificialCommit,
						mainBranchName);
		// The corrected timestamp is unique per branch and repository and is used only in the
		// stored descriptor.
		long correctedTimestamp = timestampCorrectionIndex
				.obtainUniqueTimestamp(commit.getTimestamp(),
						commit.getBranchName(), getRepositoryIdentifier());

		// The revision string is built from the uncorrected commit, so it keeps the original
		// timestamp.
		String revision = revisionPrefix + ":" + commit.toString();
		RepositoryLogEntry logEntry = new RepositoryLogEntry(revision,
				new CommitDescriptor(commit.getBranchName(),
						correctedTimestamp), commitMessage, commitUser,
				numAddedFiles, numEditedFiles, numDeletedFiles,
				getRepositoryIdentifier());
		logIndex.setEntry(logEntry);
		return logEntry;
	}

	/** Writes modified and deleted file entries into the file log index. */
	protected void writeRepositoryLogFileEntries(
			CommitDescriptor artificialCommit,
			List<String> addedOrChangedFiles, List<String> deletedFiles)
			throws StorageException {
		CommitDescriptor commit = ExternalUploadServiceBase
				.resolveArtificialToNormalBranchName(artificialCommit,
						mainBranchName);
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<RepositoryLogFileEntry>();
		// Added or changed paths are flagged false and deleted paths true; all of them go into one
		// insert call.
		for (String uniformPath : addedOrChangedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath,
					false));
		}
		for (String uniformPath : deletedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath,
					true));
		}
		logFileIndex.insertEntries(logFileEntries);
	}
}
