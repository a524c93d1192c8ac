package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.ConnectionCloser;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for retrievers that are responsible for querying the repository
 * and filling the internal repository change index. The base class walks the
 * commit tree, which allows for e.g. build breakers to request a rollback.
 */
public abstract class RepositoryChangeRetrieverBase extends SolmeRioProcessorBase {

	/**
	 * A path that is used to fill an empty changeset in order to avoid
	 * recalculation. Empty commits (e.g., merge commits) yield empty change
	 * lists. To avoid unnecessary recalculation we fill empty sets with this
	 * 'special commit'.
	 * <p>
	 * Do NOT CHANGE this unless you know what you are doing.
	 */
	public static final String EMPTY_CHANGES_DUMMY_PATH = "###empty###";

	/**
	 * Possible input commit. If this is not set to null the retriever will
	 * start at this commit.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true)
	public CommitDescriptor inputCommit;

	/** Index for storing retrieved change infos. */
	@ASolmeRioFieldParameter(parameter = "single-repositorychanges", attribute = "rw-index")
	public RepositoryChangeIndex localChangeIndex;

	/** Stores the commit tree. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/** An index that stores commit timestamp corrections. */
	@ASolmeRioFieldParameter(parameter = "timestamp-corrections", attribute = "rw-index")
	public TimestampCorrectionIndex timestampCorrectionIndex;

	/** Index storing the first source commit. */
	@ASolmeRioFieldParameter(parameter = "first-code-commit", attribute = "rw-index")
	public FirstCodeCommitIndex firstCodeCommitIndex;

	/**
	 * If this is true, then a virtual commit including current changes of the
	 * repository is created and scheduling hints are removed. This is
	 * necessary, to allow elements (e.g. log files) which do not show up in the
	 * repository to be connected. If no hidden elements are present, this does
	 * not result in any effect but starts an additional scheduling lane.
	 */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value")
	public boolean hiddenElementConnector;

	/**
	 * If true, all tree nodes are kept even if they do not contain any changes.
	 * This increases memory usage and size of the commit tree.
	 */
	@ASolmeRioFieldParameter(parameter = "keep-empty-commits", attribute = "value", optional = true)
	public boolean keepEmptyCommits = false;

	/**
	 * Stores the branch renamer rules to apply to branch names of commits to
	 * calculate aliases. Those aliases are used to map a single resolved logical
	 * branch to e.g. a git branch.
	 */
	private final StringTransformation branchTransformation = new StringTransformation();
	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	/**
	 * Connection to repository/repositories that is going to be used in one
	 * process round for accessing updated changesets (diffs).
	 */
	private IRepositoryConnection repositoryConnection;

	/** Registers branch-renaming rules. */
	@ASolmeRioParameter(name = "branch-rename", description = "Pattern for branch renaming.")
	public void addBranchRenameRule(
			@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
			throws SolmeRioException {
		branchTransformation.add(regex, replacement);
	}

	/**
	 * {@inheritDoc} <br>
	 *
	 * Opens the repository connection, registers it for closing on shutdown
	 * and processes the next commit node. On failure, the commit tree is reset
	 * for the original input commit.
	 */
	@Override
	public CommitDescriptor process() throws SolmeRioException {
		// Kept because findAndProcessNextCommitNode sets inputCommit to null after an empty
		// commit. Resets must target the commit this round was scheduled with, not the field's
		// later value.
		CommitDescriptor originalInputCommit = inputCommit;
		getLogger().debug("Scheduled with input commit " + inputCommit);

		try {
			repositoryConnection = createRepositoryConnection();
		} catch (RepositoryException e) {
			getLogger().error("Could not create repository connection: " + e.getMessage(), e);
			// Without a connection no node can be processed. The scheduled node is put back and
			// null is returned instead of throwing.
			resetCommitTree(originalInputCommit);
			getLogger().error("Repository connection not available (probably a problem during initialization). "
					+ "Resetting commit tree commit " + originalInputCommit);
			return null;
		}
		// Close the connection when the processor shuts down.
		getProcessorInfo().registerShutdownHook(new ConnectionCloser(repositoryConnection, getLogger()), false);
		try {
			// Built anew in every round, only after the connection exists. Rename rules added
			// through addBranchRenameRule before a round are therefore applied in that round.
			branchRenamingFacade = new BranchRenamingCommitTreeFacade(getLogger(), branchTransformation,
					commitTreeIndex);
			return findAndProcessNextCommitNode();
		} catch (RepositoryNeedsRollbackException e) {
			// The tree is reset first. A RollbackRequestedCommitDescriptor carrying the rollback
			// targets is returned instead of null, so callers can tell a rollback request from a
			// failure.
			getLogger().warn(e.getMessage() + " Rollback requested to:\n" + e.getRollbackToAsSchedulingHints());
			resetCommitTree(originalInputCommit);
			return new RollbackRequestedCommitDescriptor(e.getRollbackToAsSchedulingHints());
		} catch (RepositoryException e) {
			resetCommitTree(originalInputCommit);
			getLogger().error(e.getMessage(), e);
			return null;
		}
	}

	/** Creates a connection to the repository. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;

	/**
	 * Resets the commit tree in case of a failure. While it would be possible
	 * to set the parent nodes empty again too, they should be filled by the
	 * parents. There is no immediate way to inform the parents about potentially
	 * problematic commits and thus they will also refetch the changes, which is
	 * the safest way (e.g. if the commit failed in some weird way).
	 */
	private void resetCommitTree(CommitDescriptor originalInputCommit) throws StorageException {
		RepositoryChangeRetrieverUtils.resetCommitTree(originalInputCommit, commitTreeIndex, getLogger());
	}

	/**
	 * Finds the next commit node with changes, processes it and returns the
	 * resulting commit, or null if there is none. When this method is called
	 * the connection to the repository was already opened.
	 */
	private RichCommitDescriptor findAndProcessNextCommitNode() throws RepositoryException, StorageException {
		// Skips commits without changes. Each pass either returns a commit, returns null when no
		// node is left even after expansion, or marks a node EMPTY and tries the next one.
		while (true) {
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(
					branchRenamingFacade, inputCommit,
					commitTree -> repositoryConnection.expandCommitTree(commitTree, getLogger()),
					timestampCorrectionIndex, repositoryConnection.getConnectionIdentifier(), n -> true, getLogger());
			if (commitTreeNode == null) {
				// Persisted before returning null, so renaming state from this round is kept even
				// when no commit is produced.
				branchRenamingFacade.persist();
				return null;
			}

			// If there were changes a commit descriptor will be returned, ...
			if (processAndStoreCommit(commitTreeNode)) {
				RichCommitDescriptor resultCommit = RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(
						commitTreeNode, branchRenamingFacade, timestampCorrectionIndex,
						repositoryConnection.getConnectionIdentifier(),
						commitTree -> repositoryConnection.expandCommitTree(commitTree, getLogger()), n -> true,
						getLogger());
				// A true result from insertCodeCommit flags the returned commit to schedule
				// external data triggers.
				if (firstCodeCommitIndex.insertCodeCommit(resultCommit, getLogger())) {
					resultCommit.setScheduleExternalDataTriggers(true);
				}
				return resultCommit;
			}

			// ... otherwise we need to process the next commit in the
			// following iteration
			inputCommit = null;
		}
	}

	/**
	 * Processes and persists needed information for the given node. Returns if
	 * the node contained changes or not. If a root commit could not be crawled
	 * it is kept unprocessed.
	 */
	private boolean processAndStoreCommit(CommitTreeNode commitTreeNode)
			throws StorageException, RepositoryException {
		boolean hadChanges;
		// A node without parents has no diff base, so the whole revision is crawled. It always
		// counts as having changes, even if the crawl finds no paths, because a dummy entry is
		// stored then.
		if (!commitTreeNode.hasParents()) {
			// This is a root commit with no parents.
			crawlRootCommit(commitTreeNode);
			hadChanges = true;
		} else {
			hadChanges = processChanges(commitTreeNode);
		}

		if (hadChanges) {
			// This state is what later distinguishes the node from EMPTY ones, for example when
			// non-empty parents are collected for the result commit.
			commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);
		} else {
			commitTreeNode.setState(ECommitTreeNodeState.EMPTY);
		}
		return hadChanges;
	}

	/**
	 * Performs a full checkout of the root commit and stores all the data in
	 * the index.
	 */
	private void crawlRootCommit(CommitTreeNode commitTreeNode) throws StorageException, RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		getLogger().info(
				"Performing full crawl on revision " + revision + " in repository " + repositoryConnection.getConnectionIdentifier());
		// The descriptor uses the renamed branch name and the adjusted timestamp. The crawl uses
		// the unrenamed revision, so the repository sees its own branch name.
		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				commitTreeNode.getAdjustedTimestamp().getAsLong());
		Set<String> paths = repositoryConnection.crawl(branchRenamingFacade.unrenameBranch(revision));
		// Every crawled path is recorded as ADD, because a root commit has nothing to diff
		// against.
		Set<RepositoryChangeEntry> entries = paths.stream().map(
				path -> new RepositoryChangeEntry(
						path, 
						revision.getRevision(), 
						ERepositoryChangeType.ADD,
						commit,
						null, 
						null)
		).collect(Collectors.toSet());
		ensureEntriesNotEmptyAndAdd(revision, commit, new ArrayList<>(entries));
	}

	/**
	 * Examines the changes of the node and stores them in the index. If the
	 * commit did not contain any changes (nothing modified / added / deleted)
	 * false is returned, unless empty commits are kept.
	 */
	private boolean processChanges(CommitTreeNode commitTreeNode) throws RepositoryException, StorageException {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		getLogger().info("Scanning for changes at revision " + revision + " in " + repositoryConnection.getLocationDescription());

		// Parents are translated back to repository branch names, matching the unrenamed revision
		// passed to getChangeSet.
		List<CommitTreeRevision> unrenamedParents = new ArrayList<>();
		for (CommitTreeRevision parent : commitTreeNode.getParentRevisions()) {
			unrenamedParents.add(branchRenamingFacade.unrenameBranch(parent));
		}

		RepositoryChangeSet changeSet = repositoryConnection.getChangeSet(
				branchRenamingFacade.unrenameBranch(revision), unrenamedParents);
		// A null change set is treated like an empty one. With keepEmptyCommits set, an empty set
		// still continues and is stored through the dummy entry.
		if (changeSet == null || (changeSet.isEmpty() && !keepEmptyCommits)) {
			return false;
		}

		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				commitTreeNode.getAdjustedTimestamp().getAsLong());
		// The change set and every entry below share this one descriptor.
		changeSet.setCommit(commit);

		// Convert to RepositoryChangeEntry instances and add to index
		List<RepositoryChangeEntry> entries = new ArrayList<>();
		for (String path : changeSet.getChangePaths()) {
			RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);
			RepositoryChangeEntry entry = new RepositoryChangeEntry(
					path, 
					revision.getRevision(), 
					commit, 
					changeInfo
			);
			entries.add(entry);
		}
		ensureEntriesNotEmptyAndAdd(revision, commit, entries);
		return true;
	}

	/**
	 * Adds a change entry to the index even if the given entry list is empty
	 * (which should normally be the case for merge commits). The reason for
	 * that is that even those entries are used to indicate that a particular
	 * commit has been processed already, i.e. have its own change entry in the
	 * index. Hence, empty change sets need a dummy entry to ensure that they
	 * are not re-processed later on.
	 */
	private void ensureEntriesNotEmptyAndAdd(CommitTreeRevision revision, CommitDescriptor commit,
			List<RepositoryChangeEntry> entries) throws StorageException {
		// The list is modified in place, so it must be mutable. Both callers pass an ArrayList.
		if (entries.isEmpty()) {
			entries.add(new RepositoryChangeEntry(EMPTY_CHANGES_DUMMY_PATH, revision.getRevision(),
					ERepositoryChangeType.ADD, commit));
		}
		localChangeIndex.addChangedFiles(entries);
	}
}
