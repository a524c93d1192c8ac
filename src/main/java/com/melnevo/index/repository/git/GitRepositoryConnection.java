package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.BranchLabelerFactory;
import com.melnevo.index.repository.git.labeling.IBranchLabeler;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;

/** Repository connection to Git. */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	/** Initial git ref without any further specification. */
	private static final String GIT_REF = "refs/";

	/**
	 * Local git branches are stored within this namespace in the local git
	 * directory.
	 */
	private static final String GIT_REF_HEADS = "refs/heads/";

	/**
	 * Remote tracking git branches are stored within this namespace in the local
	 * git directory.
	 */
	private static final String GIT_REF_REMOTES = "refs/remotes/";

	/** The branch name to use for commits that are not part of any branch. */
	public static final String ANONYMOUS_BRANCH_NAME = "_anonymous_";

	/** Credentials for repository access. */
	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	/** Index to track visited git commit hashes and corresponding branch names. */
	protected final GitRepositoryInfoIndex gitInfoIndex;

	/** The start timestamp, inclusively */
	protected final long startTimestamp;

	/** The end timestamp, inclusively */
	private final long endTimestamp;

	/** ID of associated Melnevo project. */
	private final String projectId;

	/**
	 * Directory that will be used as the exclusive location for repository
	 * clones.
	 */
	private final String workingDirectory;

	/** Internal repository representation. */
	protected final GitMainRepository repository;

	/**
	 * Whether to index the sub-modules of this repository or not. If
	 * <code>false</code>, pointers to submodules are simply indexed in the
	 * repository.
	 */
	private final boolean includeSubModules;

	/** Max recursion depth when resolving sub-modules within sub-modules */
	protected final int subModuleRecursionDepth;

	/** Logger */
	protected final ILogger logger;

	/** the option containing a private key is needed for JGit ssh access */
	protected final Optional<GitPrivateKeyOption> privateKeyOption;

	/** Constructor */
	public GitRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, URI repositoryPath, String userName,
			String password, String workingDirectory, String projectId, GitRepositoryInfoIndex gitInfoIndex,
			boolean includeSubModules, int subModuleRecursionDepth,
			Optional<GitPrivateKeyOption> privateKeyOption, ILogger logger) throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport);
		// When no private key option is given, null is passed as the key.
		this.credentials = GitUtils.createCredentialsProvider(userName, password,
				privateKeyOption.map(option -> option.privateKey).orElse(null));
		this.logger = logger;
		this.gitInfoIndex = gitInfoIndex;
		this.projectId = projectId;
		this.includeSubModules = includeSubModules;
		this.subModuleRecursionDepth = subModuleRecursionDepth;

		// The working directory is set before GitMainRepository is built, since the repository
		// receives this connection while it is still being constructed. The fields assigned after
		// this line still hold default values at that point.
		this.workingDirectory = computeWorkingDirectory(workingDirectory);
		this.repository = new GitMainRepository(this, repositoryPath);
		// The repository is created before the timestamps, since convertRevisionToTimestamp
		// delegates to it.
		this.startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 1L);
		this.endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
		this.privateKeyOption = privateKeyOption;
	}

	/** Whether to include submodules. */
	public boolean includeSubModules() {
		return includeSubModules;
	}

	/** Getter */
	public String getProjectId() {
		return projectId;
	}

	/** Getter */
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	/** Get the credentials to access this remote Git repository */
	public GitUtils.MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	/** Getter */
	Repository getRepository() {
		return repository.getRepository();
	}

	/**
	 * Returns the Git main repository
	 */
	public GitMainRepository getMainRepository() {
		return repository;
	}

	/** Getter */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Getter */
	@Override
	public ILogger getLogger() {
		return this.logger;
	}

	/**
	 * Converts a JGit revision to a timestamp for the commit.
	 */
	@Override
	protected java.util.Optional<Long> convertRevisionToTimestamp(String revision) {
		return repository.convertRevisionToTimestamp(revision);
	}

	/** If the given working directory is empty, uses the default workspace dir. */
	private static String computeWorkingDirectory(String workingDirectory) {
		if (StringUtils.isEmpty(workingDirectory)) {
			return FileSystemUtils.getWorkspaceDir().getAbsolutePath();
		}
		return workingDirectory;
	}

	/**
	 * Creates a human-readable description of the physical store; this is used for
	 * progress messages, etc.
	 *
	 * @throws RepositoryException
	 */
	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	/**
	 * Synchronizes the repository, labels all commits with branch names and
	 * inserts all commits that are not yet known into the given commit tree.
	 */
	@Override
	public void expandCommitTree(ICommitTree commitTree, ILogger logger) throws RepositoryException {
		// The graph is built from the local clone, so the fetch must happen first.
		repository.synchronize(getRefSpecs());

		try {
			// This map is loaded from the index, changed in place by the labeling and removal
			// steps, and written back below.
			Map<String, String> branchNamesByCommitName = gitInfoIndex.getBranchNamesByCommitName();

			// do all steps reliant on the git history
			PairList<String, String> branchesWithHeadCommit = extractBranchesWithHeadCommit();
			Map<String, CommitGraphNode> nodesByName = buildCommitGraph(branchNamesByCommitName);
			IBranchLabeler labeller = BranchLabelerFactory.createBranchLabeler(
					branchNamesByCommitName, nodesByName, branchesWithHeadCommit, defaultBranchName, getLogger());
			labeller.setBranchLabelsForCommits();
			processLabeledNodes(nodesByName);
			// This runs after labeling and before anonymous naming. Unlabeled heads, and the
			// unlabeled ancestors left without any children by that, are removed instead of getting
			// "_anonymous_" names. Their entries are also removed from the map that is persisted
			// below.
			removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchNamesByCommitName);
			// Any commit still unlabeled after the removal gets an anonymous name. This way every
			// node reaching filterGitTree and the commit tree has a branch name.
			labelCommitsWithAnonymousBranchNames(nodesByName, branchNamesByCommitName);
			// The labels are persisted before filterGitTree. Commits of excluded branches or
			// outside the time range keep their labels in the index.
			gitInfoIndex.persistBranchNamesByCommitName(branchNamesByCommitName);
			filterGitTree(nodesByName);

			// add/remove/change data in the commit tree
			Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(commitTree, nodesByName);
			insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);

			// synchronize submodules if requested
			if (this.includeSubModules) {
				// Submodules are synchronized only for the commits that survived filtering.
				repository.initAndSynchronizeSubModules(nodesByName.keySet(), subModuleRecursionDepth);
			}
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Extension point for processing the commit graph nodes after they have been
	 * labeled with branch names.
	 */
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException, StorageException {
		// nothing to do here
	}

	/** List with an {@link RefSpec} to limit the Git references for fetching. */
	protected Set<RefSpec> getRefSpecs() {
		return Collections.emptySet();
	}

	/**
	 * Builds the nodes of the commit graph for all commits of the repository.
	 * Then resolves all {@link CommitGraphNode}s in sorted order -- see
	 * {@link CommitGraphNode#resolve(Map, Map)} for details.
	 *
	 * @param branchNamesByCommitName contains results of previous analysis runs, basically mapping from
	 *                                commit name to branch name.
	 */
	private Map<String, CommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName)
			throws RepositoryException {
		Iterable<RevCommit> allCommits = repository.getAllCommits();

		Map<String, CommitGraphNode> nodesByName = new HashMap<>();
		// add all nodes
		for (RevCommit commit : allCommits) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(commit.getName(), node);
		}

		// resolve links between all nodes in sorted order
		for (CommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}
		return nodesByName;
	}

	/**
	 * The number of batches for the git references.
	 */
	protected int getNumberOfRefBatches() {
		return 1;
	}

	/**
	 * Internal use. Filters out HEAD commits (and their ancestors) that have not
	 * been associated with any branch.
	 */
	private void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, CommitGraphNode> nodesByName,
																 Map<String, String> branchNamesByCommitName) {
		// Heads are found before any removal, and filterNodes then walks their parents.
		List<CommitGraphNode> headNodes = CollectionUtils.filter(nodesByName.values(), node -> node.isHead());
		filterNodes(headNodes, nodesByName, node -> !node.hasBranchNameSet() && node.isHead(),
				CommitGraphNode::getParents, node -> branchNamesByCommitName.remove(node.getName()));
	}

	/**
	 * Extracts all branches including the commit names they are labeled with as the
	 * 'head commit'.
	 *
	 * @throws RepositoryException
	 */
	public PairList<String, String> extractBranchesWithHeadCommit() throws RepositoryException {
		// This set keeps track of all head commits we encountered for a previous
		// branch. If we encounter a branch with the same head commit, we skip it
		Set<String> usedHeadCommits = new HashSet<>();

		// all branches and tags with their head commit
		PairList<String, String> branchesWithHeadCommit = new PairList<>();
		List<Ref> branches = repository.getAllBranches();
		// order the branches so that the default branch name is ordered first. This
		// ensures that the default branch name gets ordered before other branches
		// pointing to the same commit.
		branches.sort(
				(ref1, ref2) -> compareBranchNames(determineBranchName(ref1), determineBranchName(ref2)));

		for (Ref branch : branches) {
			// Do not index symbolic references (such as HEAD).
			if (branch.isSymbolic()) {
				continue;
			}

			String referencedCommitName = branch.getTarget().getObjectId().getName();
			// Annotated tags point at a tag object rather than a commit, so the ref is peeled
			// repeatedly until it yields no peeled id or the same id again. referencedCommitName
			// then holds the commit the chain ends at. The reassigned ref is what names the branch
			// below.
			while ((branch = repository.getRepository().peel(branch)).getPeeledObjectId() != null) {
				String newName = branch.getPeeledObjectId().getName();
				// If no new revision was retrieved, stop peeling
				if (newName.equals(referencedCommitName)) {
					break;
				}
				referencedCommitName = newName;
			}

			// Only the first ref per commit is kept, and refs are sorted first. So when several
			// refs share a head commit, the default branch wins, and otherwise the name that sorts
			// lowest wins.
			if (usedHeadCommits.contains(referencedCommitName)) {
				getLogger().debug("Branch '" + branch + "' references the same commit (" + referencedCommitName
						+ ") as one that is already known. Skipping...");
				continue;
			}

			branchesWithHeadCommit.add(determineBranchName(branch), referencedCommitName);
			usedHeadCommits.add(referencedCommitName);
		}

		return branchesWithHeadCommit;
	}

	/**
	 * Determines the branch name for the given git reference.
	 */
	private static String determineBranchName(Ref branch) {
		String name = branch.getName();

		if (name.startsWith(GIT_REF_HEADS)) {
			return StringUtils.stripPrefix(name, GIT_REF_HEADS);
		} else if (name.startsWith(GIT_REF_REMOTES)) {
			// Remote refs keep their "remotes/" prefix, so they never collide with local branches.
			// "refs/remotes/origin/main" becomes "remotes/origin/main", while "refs/heads/main"
			// becomes "main". A tag like "refs/tags/v1" becomes "v1".
			return StringUtils.stripPrefix(name, GIT_REF);
		}

		// ref is probably a tag. We use the last part of the ref name.
		return StringUtils.getLastPart(branch.getName(), '/');
	}

	/**
	 * Compares two branch names, such that the default branch name always gets
	 * ordered first
	 */
	private int compareBranchNames(String branch1, String branch2) {
		// The default branch sorts before every other name. All other names use natural string
		// order.
		if (defaultBranchName.equals(branch1)) {
			return -1;
		} else if (defaultBranchName.equals(branch2)) {
			return 1;
		}
		return branch1.compareTo(branch2);
	}

	/**
	 * <p>
	 * This method assigns branch names to commits that are not part of any branch,
	 * by following their first parent as far though 'history' as possible.
	 * </p>
	 * <p>
	 * Since multiple branches with unknown names can exist, this method gives each
	 * branch a separate generic branch name '_anonymous_' with a unique numerical
	 * suffix '1', '2', etc. To make this deterministic the commits are processed
	 * in descending order of their timestamps and so the most recent commits get
	 * the lowest numerical suffixes, while the oldest commits get the highest
	 * suffixes.
	 * </p>
	 */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName,
															 Map<String, String> branchNamesByCommitName) {
		// we work up in terms of time and first handle all children in order to
		// determine whether there are unknown branches, then we restart the algorithm on
		// any first parent not part of any known branch.

		Set<String> existingBranchNames = new HashSet<>(
				CollectionUtils.map(nodesByName.values(), CommitGraphNode::getBranchName));

		// select all nodes that are not already part of any branch
		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(),
				node -> node.getBranchName() == null);

		// sort those nodes in descending order of their timestamp
		Collections.sort(nodesWithoutBranch,
				Comparator.comparingLong(CommitGraphNode::getCommitTimestamp).reversed());

		int anonCounter = 1;
		for (CommitGraphNode node : nodesWithoutBranch) {
			// A more recent commit may already have labeled this one while walking its first
			// parents.
			if (node.getBranchName() != null) {
				// node is already part of an algorithm previously started from a child
				// commit
				continue;
			}

			// we start again with a node that is not already part of any branch
			// and compute the anonymous branch name
			String branchName = null;
			// The counter skips names that are already labels, and it never goes back. If
			// "_anonymous_1" already exists, the first new name is "_anonymous_2".
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = ANONYMOUS_BRANCH_NAME + anonCounter++;
			}

			// now go up the first parents in commit history in order to find, if any,
			// the first commit that is part of an actual branch and set all the commits
			// inbetween to the anonymous branch name
			while (node != null && node.getBranchName() == null) {
				// The walk follows first parents only. It stops at the first commit that already
				// has a branch name, or after the root. Commits reached only through second
				// parents are labeled by a later walk.
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);
				node = node.getFirstParent();
			}
		}
	}

	/**
	 * Removes ignored branches, root commits before the start timestamp and HEAD
	 * commits after the end timestamp.
	 */
	private void filterGitTree(Map<String, CommitGraphNode> nodesByName) {
		// collect the root and head nodes as starting points for the filtering
		List<CommitGraphNode> rootNodes = new ArrayList<>();
		List<CommitGraphNode> headNodes = new ArrayList<>();
		// Nodes of excluded branches are dropped in topological order. A node that is both head
		// and root goes to headNodes only, so only the end-timestamp filter applies to it.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values(), this.logger)) {
			if (!isBranchNameIncludedOrDefaultBranch(node.getBranchName())) {
				node.remove();
				nodesByName.remove(node.getName());
			} else if (node.isHead()) {
				headNodes.add(node);
			} else if (node.isRoot()) {
				rootNodes.add(node);
			}
		}

		// isRoot() is tested again on every visited successor. A successor becomes a root only
		// once all its parents are removed, so a commit that still has a parent inside the time
		// range is kept.
		filterNodes(rootNodes, nodesByName,
				node -> node.getCommitTimestamp() < startTimestamp && node.isRoot(),
				CommitGraphNode::getSuccessors);

		// This mirrors the root filter. A parent is dropped only if it is past the end timestamp
		// and has become a head because all its successors were removed.
		filterNodes(headNodes, nodesByName,
				node -> node.getCommitTimestamp() > endTimestamp && node.isHead(),
				CommitGraphNode::getParents);
	}

	/**
	 * Iterate over the graph starting from the {@link CommitGraphNode}s identified by the
	 * {@code baseNodes} and traverse the directed graph depending on the
	 * {@code adjacentNodeSupplier}. While traversing, all nodes getting visited are tested by the
	 * {@code filterCondition}. Every node meeting the filter condition
	 * is removed from the node map and the graph.
	 *
	 * @param baseNodes  nodes which are used as the starting point of the traversal
	 * @param nodesByName map of all nodes
	 * @param filterCondition condition a node needs to meet to get filtered
	 * @param adjacentNodeSupplier Function describing the directions of the directed graph
	 */
	public void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
							Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier) {
		filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	/**
	 * Iterate over the graph starting from the {@link CommitGraphNode}s identified by the
	 * {@code baseNodes} and traverse the directed graph depending on the
	 * {@code adjacentNodeSupplier}. While traversing, all nodes getting visited are tested by the
	 * {@code filterCondition}. Every node meeting the filter condition
	 * is removed from the node map and the graph.
	 *
	 * @param baseNodes  nodes which are used as the starting point of the traversal
	 * @param nodesByName map of all nodes
	 * @param filterCondition condition a node needs to meet to get filtered
	 * @param adjacentNodeSupplier Function describing the directions of the directed graph
	 * @param nodeAction Action performed on a node that is going to get removed, may be null
	 */
	public void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
							Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier,
							Consumer<CommitGraphNode> nodeAction) {
		// A node reached from several neighbours may be pushed more than once. The filter
		// condition is evaluated each time it is popped.
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(baseNodes);

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			if (filterCondition.test(node)) {
				// Neighbours are read before remove(), because a successor's isRoot() or a
				// parent's isHead() only changes once this node has been unlinked.
				nodesToProcess.addAll(adjacentNodeSupplier.apply(node));
				node.remove();
				if (nodeAction != null) {
					nodeAction.accept(node);
				}
				nodesByName.remove(node.getName());
			}
		}
	}

	/**
	 * <p>
	 * Checks if the Git commit tree has (probably) been modified (e.g. by a rebase
	 * or forced push) since we last indexed it. This is the case if a commit in the
	 * old commit tree {@link ICommitTree} does not exist any more, its branch name
	 * or the parent relationship has changed since we last parsed it.
	 * </p>
	 *
	 * <p>
	 * If such a modification is detected, this method throws an exception so we can
	 * perform a rollback.
	 * </p>
	 *
	 * @return the set of commit names that are already registered in the commit
	 * tree.
	 * @throws RepositoryNeedsRollbackException If a modification of the graph has been detected.
	 */
	private Set<String> checkIfRollbackNeededAndGetExistingCommits(ICommitTree commitTree,
																   Map<String, CommitGraphNode> nodesByName)
			throws StorageException, RepositoryNeedsRollbackException {
		// We will fill this map in case of modifications. It will map each branch to a
		// timestamp before which events need to be de-registered
		Map<String, Long> rollbackTo = new HashMap<>();

		Set<String> existingCommits = new HashSet<>();
		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			// Commits are added whether or not they are consistent. The set is only returned when
			// all of them are consistent.
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);

			// if the node is inconsistent, mark it for rollback
			if (!isConsistent(commitNode, nodesByName.get(commitName))) {
				// use the smallest timestamp per branch
				rollbackTo.merge(commitNode.getRevision().getBranchName(),
						commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);
			}
		}

		if (!rollbackTo.isEmpty()) {
			// This is thrown before insertNewNodesIntoCommitTree runs, so a detected rewrite never
			// leaves half-inserted commits in the tree.
			throw new RepositoryNeedsRollbackException(
					"Git structure was changed. Probably a force push/rebase has been done.", rollbackTo);
		}
		return existingCommits;
	}

	/**
	 * Checks whether the git commit tree {@link ICommitTreeNode} is consistent with
	 * a {@link CommitGraphNode} of the Git commit graph.
	 */
	private boolean isConsistent(ICommitTreeNode commitNode, CommitGraphNode gitNode) {
		if (gitNode == null) {
			getLogger().warn("Encountered commit that is not present in the git repository any more: " + commitNode);
			return false;
		}

		// check that the branch names have not been modified --> this assumption is
		// needed for us to check the parents.
		if (!commitNode.getRevision().getBranchName().equals(gitNode.getBranchName())) {
			getLogger().warn("Branch name inconsistent between commit tree and git: " + commitNode.toString()
					+ " Git: " + gitNode);
			return false;
		}

		// Only the branch name is compared for virtual nodes.
		if (gitNode.isVirtual()) {
			// the parents of virtual nodes are not checked
			return true;
		}

		// check that the parent nodes have not been modified
		List<String> commitParents = CollectionUtils.map(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);
		// The comparison is order-sensitive, so swapped merge parents count as a change. The first
		// parent is the one used for change sets.
		boolean parentListsEqual = commitParents.equals(gitParents);

		if (!parentListsEqual) {
			getLogger().warn("Parent commits in commit tree do not match parents in git. Commit tree:" + commitParents
					+ " vs Git: " + gitParents);
		}

		return parentListsEqual;
	}

	/**
	 * Inserts all new nodes into the CommitTree, ordered by topsort such that child
	 * nodes are inserted after parents
	 */
	private void insertNewNodesIntoCommitTree(ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName,
											  Set<String> existingCommits) {
		// now insert all new nodes in topsort
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values(), this.logger)) {
			// Commits already in the tree are skipped. Topological order makes sure each new
			// commit's parents are added before it.
			if (!existingCommits.contains(node.getName())) {
				List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
						parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));
				commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()),
						node.getCommitTimestamp(), parentRevisions, logger::warn);
			}
		}
	}

	/**
	 * Creates the change set of the given revision with respect to its first
	 * parent revision.
	 */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
											List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		// if there are no parent revisions we are at the first commit and can't produce
		// a change set
		CCSMAssert.isFalse(parentRevisions.isEmpty(), "Must always be called with at least one parent");

		RevCommit commit = repository.getCommit(revision.getRevision());
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp),
				commit.getAuthorIdent().getName(),
				commit.getFullMessage(), codePatternSupport, startTimestamp);

		// only iterate over the first parent to create the diff changelist
		CommitTreeRevision parent = parentRevisions.get(0);
		repository.createChangeEntries(commit, repository.getCommit(parent.getRevision()), changes,
				parent.getBranchName(), "", subModuleRecursionDepth);

		return changes;
	}

	/**
	 * Unpacks the git ChangeType from the {@link DiffEntry} in this repository
	 * context. The differences are that we return an empty result if neither the
	 * old nor the new file mode is included and convert the change type to
	 * {@link DiffEntry.ChangeType#ADD} or {@link DiffEntry.ChangeType#DELETE} if
	 * the file changed its type towards or from being included.
	 */
	public Optional<DiffEntry.ChangeType> determineChangeType(DiffEntry diff) {
		// A change from a symlink to a regular file is reported as ADD, and the reverse as DELETE.
		// Changes between two non-file modes yield empty.
		if (!isIncludedMode(diff.getNewMode())) {
			if (!isIncludedMode(diff.getOldMode())) {
				return Optional.empty();
			} else {
				// file was included before but is not any more
				return Optional.of(DiffEntry.ChangeType.DELETE);
			}
		} else if (!isIncludedMode(diff.getOldMode())) {
			// file is newly included
			return Optional.of(DiffEntry.ChangeType.ADD);
		} else {
			return Optional.of(diff.getChangeType());
		}
	}

	/** Checks whether the file mode is included. */
	public boolean isIncludedMode(FileMode mode) {
		return isIncludedMode(mode.getBits());
	}

	/**
	 * Checks whether the file mode bits (see {@link FileMode#getBits()}) are
	 * included. Only regular and executable files are included.
	 */
	public boolean isIncludedMode(int rawModeBits) {
		// The mode constant for regular files is: 1000 000 110 100 100.
		// The highest four bits determine the file type (e.g. file, directory, symbolic
		// link, submodule)
		// The remaining bits are file flags with permissions
		// -> select the highest four bits
		// -> check whether the selected file type bits match the file type bits for
		// regular files
		return (rawModeBits & FileMode.TYPE_MASK) == FileMode.TYPE_FILE;
	}

	/**
	 * Crawl the commit identified by the given revision for all relevant source
	 * files.
	 *
	 * @throws RepositoryException
	 */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		return crawl(repository.getCommit(revision.getRevision()));
	}

	/** Crawl the given commit for all relevant source files. */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, subModuleRecursionDepth);
	}

	/**
	 * Retrieves the contents of the file at the given revision.
	 *
	 * @throws RepositoryException
	 */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// A path that is absent at the revision raises RepositoryException instead of returning
		// null.
		return repository.getContent(path, revision.getRevision(), subModuleRecursionDepth, getLogger())
				.orElseThrow(() -> new RepositoryException(
						"File " + path + " not found for revision " + revision.getRevision()));
	}

	/**
	 * Extracts the author name and commit message from the revision for a given
	 * revision
	 */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
														  List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		RevCommit commit = repository.getCommit(revision.getRevision());
		return new Pair<>(commit.getAuthorIdent().getName(), commit.getFullMessage());
	}

}
