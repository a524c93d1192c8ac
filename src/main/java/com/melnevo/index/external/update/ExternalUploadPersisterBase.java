/*
 * For one scheduled commit, finds its node in the commit tree, stops if that node was skipped, and
 * gathers further nodes to scan from the commit descriptor index and tree. It then passes those
 * nodes, with the current node last, to the subclass's processCommitsForNodes. Subclasses read
 * each node's upload through getExternalUploadIndex, which addresses the upload store by the
 * artificial default-branch name. They write log entries through the two helpers, which map that
 * name back to the normal branch name. The helpers depend on defaultBranchName, which process sets
 * first, so they only work correctly once process has run.
 */
package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for persisting commits uploaded by external tools.
 *
 */
public abstract class ExternalUploadPersisterBase<T extends Serializable> extends SolmeRioProcessorBase {

	/** The commit to be processed */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor currentCommit;

	/** Commit Descriptor index */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** To store the updated element history */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index")
	public ElementHistoryIndex elementHistoryIndex;

	/** To store the updated log lists */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index")
	public RepositoryLogIndex logIndex;

	/** To store the log file lists */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index")
	public RepositoryLogFileIndex logFileIndex;

	/**
	 * Set at the start of process and compared against branch names to switch between the normal
	 * and the artificial default-branch name.
	 */
	protected String defaultBranchName;

	@Override
	public Void process() throws SolmeRioException {
		// Must run before anything else, because the later lookups and the subclass helpers
		// compare branch names against this value.
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		CommitTree commitTree = getCommitTreeIndex().loadTree();

		// The lookup uses the adjusted timestamp carried by the commit; reading the upload store
		// later uses the node's original timestamp instead.
		ICommitTreeNode commitTreeNode = commitTree.getNodeByBranchAndAdjustedTimestamp(currentCommit.getBranchName(),
				currentCommit.getTimestamp());
		CCSMAssert.isNotNull(commitTreeNode, "Expected commit tree to contain node for " + currentCommit);
		// Skipped nodes lie before the first code commit of their branch, so they have nothing to
		// persist and no log entries are written.
		if (commitTreeNode.getState() == ECommitTreeNodeState.SKIPPED) {
			return null;
		}

		ParentedCommitDescriptor parentedCurrentCommit = commitDescriptorIndex.getCommit(currentCommit);
		CCSMAssert.isNotNull(parentedCurrentCommit,
				"Expected commit " + currentCommit + " to be present in commit descriptor index!");

		// The facade is built on the same commit tree index that the tree was loaded from.
		List<ICommitTreeNode> additionalNodes = RepositoryContentUpdaterUtils
				.determineRequiredAdditionalNodesToBeScanned(parentedCurrentCommit, commitTreeNode,
						new BranchRenamingCommitTreeFacade(getLogger(), new StringTransformation(),
								getCommitTreeIndex()),
						commitDescriptorIndex);

		// After the reversal the current node is appended, so it is always the last node handed to
		// processCommitsForNodes.
		Collections.reverse(additionalNodes);
		additionalNodes.add(commitTreeNode);
		
		// The default branch is represented by a constant artificial branch name.
		if (currentCommit.getBranchName().equals(defaultBranchName)) {
			// Only currentCommit is renamed; the nodes keep their normal branch names and are
			// renamed separately in getExternalUploadIndex. Subclasses that pass currentCommit to
			// the log helpers therefore supply the artificial name, which the helpers map back.
			currentCommit = new CommitDescriptor("##ext-main-branch##", currentCommit.getTimestamp());
		}
		processCommitsForNodes(additionalNodes);

		return null;
	}

	/**
	 * Returns corresponding store of uploaded commits.
	 */
	protected abstract IStore getExternalUploadRawStore();

	/**
	 * Get the upload index for a commit tree node.
	 */
	protected ExternalUploadIndexBase<T> getExternalUploadIndex(ICommitTreeNode commitTreeNode)
			throws StorageException {

		// The node stores the normal branch name, but the upload store keys the default branch
		// under the artificial name, so it is swapped before building the commit name.
		String commitBranchName = commitTreeNode.getRevision().getBranchName();
		if (commitBranchName.equals(defaultBranchName)) {
			commitBranchName = "##ext-main-branch##";
		}
		// Uses the original timestamp, not the adjusted one, because the upload store is keyed by
		// the timestamp the commit was uploaded with.
		long commitTimestamp = commitTreeNode.getOriginalTimestamp();
		byte[] commitName = BranchedStoreUtils.createCommitName(commitBranchName, commitTimestamp);
		BranchCommitReadingStore branchCommitReadingStore = new BranchCommitReadingStore(getExternalUploadRawStore(),
				commitName);

		return createExternalUploadIndex(branchCommitReadingStore);

	}

	/**
	 * Create upload index for the given store.
	 */
	protected abstract ExternalUploadIndexBase<T> createExternalUploadIndex(BranchCommitReadingStore store);

	/** Processes the commits for the given nodes. */
	protected abstract void processCommitsForNodes(List<ICommitTreeNode> additionalNodes) throws SolmeRioException;

	/**
	 * Returns instance of {@link CommitTreeIndex}.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Returns identifier of the repository.
	 */
	protected abstract String getRepositoryIdentifier();

	/**
	 * Create a {@link RepositoryLogEntry} out of the given params and write it to the index.
	 */
	protected RepositoryLogEntry writeRepositoryLogEntry(CommitDescriptor currentArtificialCommit,
			String commitId, String commitComment, String commitAuthor, int numAdditions, int numUpdates,
			int numDeletions) throws StorageException {

		// Log entries are keyed by the normal branch name, so the artificial default-branch name
		// is resolved back first.
		CommitDescriptor normalCommit = ExternalUploadUtils
				.resolveArtificialToNormalBranchName(currentArtificialCommit, defaultBranchName);
		// Appending the commit's string form makes the id unique per branch and timestamp, even
		// when the same commit id appears on more than one branch.
		String uniqueId = commitId + ":" + normalCommit.toString();

		RepositoryLogEntry logEntry = new RepositoryLogEntry(uniqueId, normalCommit, commitComment, commitAuthor,
				numAdditions, numUpdates, numDeletions, getRepositoryIdentifier());
		logIndex.setEntry(logEntry);
		return logEntry;
	}

	/**
	 * Create {@link RepositoryLogFileEntry}s out of the given params and write it to the index.
	 */
	protected void writeRepositoryLogFileEntries(CommitDescriptor currentArtificialCommit,
			List<String> uniformPathAdditionsAndUpdates, List<String> uniformPathDeletions) throws StorageException {

		CommitDescriptor normalCommit = ExternalUploadUtils
				.resolveArtificialToNormalBranchName(currentArtificialCommit, defaultBranchName);

		// Additions and updates are collected first, then deletions, and all of them are written
		// to the index in a single insert call.
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (String path : uniformPathAdditionsAndUpdates) {
			// A false flag marks a path that was added or updated, and a true flag marks a deleted
			// path.
			logFileEntries.add(new RepositoryLogFileEntry(normalCommit, path, false));
		}
		for (String path : uniformPathDeletions) {
			// The same normal commit is used for every entry, so all paths of one upload share a
			// single commit descriptor.
			logFileEntries.add(new RepositoryLogFileEntry(normalCommit, path, true));
		}
		logFileIndex.insertEntries(logFileEntries);
	}

}
