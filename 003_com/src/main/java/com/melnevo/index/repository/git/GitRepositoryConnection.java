package com.melnevo.index.repository.git;

import java.net.URL;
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
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.CredentialsProvider;

/**
 * This class is a repository connection implementation for git
 */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	/** Reference prefix. */
	private static final String GIT_REF = "refs/";

	/** Reference prefix for heads. */
	private static final String GIT_REF_HEADS = GIT_REF + "heads/";

	/** Reference prefix for remotes. */
	private static final String GIT_REF_REMOTES = GIT_REF + "remotes/";

	/** Prefix for generated anonymous branch names. */
	private static final String ANONYMOUS_BRANCH_NAME = "_anonymous_";

	/** The credentials provider. */
	private final CredentialsProvider credentials;

	/** Name of the branch. */
	private final String branchName;

	/** The git information index */
	private final GitRepositoryInfoIndex gitInfoIndex;

	/**
	 * Timestamp of the first commit that should be included in the index (CSTART).
	 * This commit will be contained in the index.
	 */
	private final long startTimestamp;

	/**
	 * Timestamp of the last commit that should be included in the index (CEND).
	 * This commit will be contained in the index.
	 */
	private final long endTimestamp;

	/** The project id. */
	private final String projectId;

	/** The user-facing working directory */
	private final String workingDirectory;

	/** The main git repository. */
	private final GitMainRepository repository;

	/** Whether to recursively include submodules. */
	private final boolean includeSubModules;

	/** The recursion depth while analyzing submodules. */
	private final int subModuleRecursionDepth;

	/** The logger to log warnings and errors to. */
	private final ILogger logger;

	/**
	 * Creates a git repository connection for remote repositories.
	 * 
	 * @param connectionIdentifier
	 *            see {@link RepositoryConnectionBase#RepositoryConnectionBase}
	 * @param codePatternSupport
	 *            see {@link RepositoryConnectionBase#RepositoryConnectionBase}
	 * @param startDateOrRevision
	 *            see {@link RepositoryConnectionBase#RepositoryConnectionBase}
	 * @param endDateOrRevision
	 *            see {@link RepositoryConnectionBase#RepositoryConnectionBase}
	 * @param branchingEnabled
	 *            see {@link RepositoryConnectionBase#RepositoryConnectionBase}
	 * @param repositoryUrl
	 *            the base URL of the repository
	 * @param userName
	 *            the username to authenticate against the Git server
	 * @param password
	 *            the password to authenticate against the Git server
	 * @param branchName
	 *            the name of the main branch. If this is null or empty, it
	 *            defaults to master
	 * @param workingDirectory
	 *            the working directory; if empty, the workspace directory is
	 *            used
	 * @param projectId
	 *            The project ID to be used internally.
	 * @param gitInfoIndex
	 *            The git information index
	 * @param includeSubModules
	 *            Whether to recursively include submodules.
	 * @param subModuleRecursionDepth
	 *            The recursion depth while analyzing submodules.
	 * @param logger
	 *            The logger to log warnings and errors to
	 * 
	 * @see GitUtils#createCredentialsProvider(String, String)
	 */
	public GitRepositoryConnection(String connectionIdentifier, IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, URL repositoryUrl, String userName, String password,
			String branchName, String workingDirectory, String projectId, GitRepositoryInfoIndex gitInfoIndex,
			boolean includeSubModules, int subModuleRecursionDepth, ILogger logger) throws RepositoryException {
		super(connectionIdentifier, codePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);
		this.credentials = GitUtils.createCredentialsProvider(userName, password);
		this.logger = logger;
		// A null or empty branch name becomes master, so branchName is never null after
		// construction.
		if (StringUtils.isEmpty(branchName)) {
			branchName = "master";
		}
		this.branchName = branchName;
		this.gitInfoIndex = gitInfoIndex;
		this.projectId = projectId;
		this.includeSubModules = includeSubModules;
		this.subModuleRecursionDepth = subModuleRecursionDepth;
		this.workingDirectory = computeWorkingDirectory(workingDirectory);
		// GitMainRepository receives this connection while it is being constructed. Everything it
		// can read through the getters is assigned above, but startTimestamp is still 0 at this
		// point.
		this.repository = new GitMainRepository(this, repositoryUrl);

		// Must follow the repository assignment, since convertRevisionToTimestamp resolves
		// revisions through it. Both bounds are inclusive: filterGitTree drops only commits
		// strictly outside them.
		this.startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 1L);
		this.endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
	}

	public boolean includeSubModules() {
		return includeSubModules;
	}

	/** Returns the project id. */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * Gets the (optional) working directory, falls back to
	 * {@link FileSystemUtils#getWorkspaceDir()}.
	 * 
	 * @return the configured or default working directory
	 */
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	/** Returns the credentials provider for this repository. */
	public CredentialsProvider getCredentials() {
		return credentials;
	}

	/** Returns the repository. */
	Repository getRepository() {
		return repository.getRepository();
	}

	/** Returns the start timestamp. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Returns the logger. */
	public ILogger getLogger() {
		return logger;
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revisionString) {
		return repository.convertRevisionToTimestamp(revisionString);
	}

	/** Ensure working directory is set. */
	private static String computeWorkingDirectory(String workingDirectory) {
		// A null or empty value falls back to the absolute workspace directory.
		if (StringUtils.isEmpty(workingDirectory)) {
			return FileSystemUtils.getWorkspaceDir().getAbsolutePath();
		}
		return workingDirectory;
	}

	/** Returns a string describing the repository location. */
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	/** {@inheritDoc} */
	@Override
	public void expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		repository.synchronize();

		try {
			Map<String, String> branchNamesByCommitName = gitInfoIndex.getBranchNamesByCommitName();

			PairList<String, String> branchesWithHeadCommit = extractBranchesWithHeadCommit();
			Map<String, GitCommitGraphNode> nodesByName = buildCommitGraph(branchNamesByCommitName);
			labelCommitsWithBranchNames(branchNamesByCommitName, nodesByName, branchesWithHeadCommit);
			// Must run after labelling: a head that no branch reached is dropped, along with its
			// unnamed ancestors. Their entries are also removed from the map about to be
			// persisted.
			removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchNamesByCommitName);

			// Runs after unreachable heads are removed, so that anonymous names go only to commits
			// still in the graph.
			labelCommitsWithAnonymousBranchNames(nodesByName, branchNamesByCommitName);
			// Persisted before filtering, so the mapping also covers commits outside the
			// configured branch and time range. getChangeSet reads the parent's branch name from
			// this index.
			gitInfoIndex.persistBranchNamesByCommitName(branchNamesByCommitName);

			filterGitTree(nodesByName);
			Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(commitTree, nodesByName);

			// At this point we know that we're only dealing with additional nodes
			insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);

			if (includeSubModules) {
				// Submodules are synchronized only for commits that survived filtering.
				repository.initAndSynchronizeSubModules(nodesByName.keySet(), subModuleRecursionDepth);
			}
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Builds a commit graph from the git repository. */
	private Map<String, GitCommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName)
			throws RepositoryException {
		Iterable<RevCommit> allCommits = repository.getAllCommits();
		Map<String, GitCommitGraphNode> nodesByName = new HashMap<>();
		for (RevCommit commit : allCommits) {
			GitCommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(commit.getName(), node);
		}

		// Sorting makes resolution order independent of HashMap iteration order.
		for (GitCommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}
		return nodesByName;
	}

	/** Assigns branch names to all commits in the graph. */
	private void labelCommitsWithBranchNames(Map<String, String> branchNamesByCommitName,
			Map<String, GitCommitGraphNode> nodesByName, PairList<String, String> branchesWithHeadCommit) {

		// Heads are labelled in reverse sort order, so the main branch, which sorts first, writes
		// last. Where several branches point at the same commit, the main branch name wins; among
		// the others, the alphabetically smallest name wins.
		PairList<String, String> branchesWithHeadCommitReversed = branchesWithHeadCommit.reverse();

		processBranchesWithHeadCommit(branchesWithHeadCommitReversed, nodesByName, (branchName, headNode) -> {
			headNode.setBranchName(branchName);
			branchNamesByCommitName.put(headNode.getName(), branchName);
		});

		// Parent walks go in sort order, main branch first. The main branch may overwrite labels
		// along its whole first-parent chain. Any other branch stops at the first commit that
		// already carries a different name.
		processBranchesWithHeadCommit(branchesWithHeadCommit, nodesByName, (branchName, headNode) -> {
			GitCommitGraphNode node = getParentNodeWithBranch(headNode, branchName);
			while (shouldSetBranchName(node, branchName)) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);
				node = getParentNodeWithBranch(node, branchName);
			}
		});
	}

	/**
	 * Following a parent that already has this branch name keeps the walk on the branch after a
	 * merge. Otherwise the first parent is taken, and null ends the walk at a root.
	 */
	private static GitCommitGraphNode getParentNodeWithBranch(GitCommitGraphNode node, String branchName) {
		for (GitCommitGraphNode parent : node.getParents()) {
			if (branchName.equals(parent.getBranchName())) {
				return parent;
			}
		}
		return node.getFirstParent();
	}

	private boolean shouldSetBranchName(GitCommitGraphNode node, String branchName) {
		return (node != null && (node.getBranchName() == null || branchName.equals(getMainBranchName())));
	}

	private static void processBranchesWithHeadCommit(PairList<String, String> branchesWithEndCommit,
			Map<String, GitCommitGraphNode> nodesByName, BiConsumer<String, GitCommitGraphNode> consumer) {
		for (int i = 0; i < branchesWithEndCommit.size(); ++i) {
			String branchName = branchesWithEndCommit.getFirst(i);
			GitCommitGraphNode headNode = nodesByName.get(branchesWithEndCommit.getSecond(i));
			// Every branch head must be among the commits returned by getAllCommits.
			CCSMAssert.isNotNull(headNode,
					"Expected commit " + branchesWithEndCommit.getSecond(i) + " on branch " + branchName + " to exist.");
			consumer.accept(branchName, headNode);
		}
	}

	private void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, GitCommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		List<GitCommitGraphNode> headNodes = CollectionUtils.filter(nodesByName.values(), n -> n.isHead());
		filterNodes(headNodes, nodesByName, (node) -> !node.hasBranchNameSet() && node.isHead(), GitCommitGraphNode::getParents,
				(node) -> branchNamesByCommitName.remove(node.getName()));
	}

	private PairList<String, String> extractBranchesWithHeadCommit() throws RepositoryException {

		PairList<String, String> branchesWithHeadCommit = new PairList<String, String>();
		List<Ref> branches = repository.getAllBranches();
		for (Ref branch : branches) {
			// Symbolic refs such as HEAD are skipped, so a commit is not recorded a second time
			// under an alias.
			if (branch.isSymbolic()) {
				continue;
			}

			String referencedCommitName = branch.getTarget().getObjectId().getName();
			String newName;
			// Peels annotated tags repeatedly until the peeled id stops changing or peeling yields
			// nothing. The equality check ends the loop when peeling returns the same object.
			while ((branch = repository.getRepository().peel(branch)).getPeeledObjectId() != null) {
				newName = branch.getPeeledObjectId().getName();
				if (newName.equals(referencedCommitName)) {
					break;
				}

				referencedCommitName = newName;
			}

			branchesWithHeadCommit.add(determineBranchName(branch), referencedCommitName);
		}

		CollectionUtils.sortByFirst(branchesWithHeadCommit, this::compareBranchNames);
		return branchesWithHeadCommit;
	}

	/**
	 * Examples: refs/heads/foo gives foo, refs/remotes/origin/foo gives remotes/origin/foo, and
	 * refs/tags/v1 gives v1.
	 */
	private static String determineBranchName(Ref ref) {
		String name = ref.getName();
		if (name.startsWith(GIT_REF_HEADS)) {
			return StringUtils.stripPrefix(name, GIT_REF_HEADS);
		} else if (name.startsWith(GIT_REF_REMOTES)) {
			return StringUtils.stripPrefix(name, GIT_REF);
		} else {
			return StringUtils.getLastPart(ref.getName(), '/');
		}
	}

	/**
	 * The main branch always sorts before every other name; other names are compared
	 * lexicographically.
	 */
	private int compareBranchNames(String branch1, String branch2) {
		if (getMainBranchName().equals(branch1)) {
			return -1;
		} else if (getMainBranchName().equals(branch2)) {
			return 1;
		}

		return branch1.compareTo(branch2);
	}

	/** Names commits without branch names using _anonymous_1 ... _anonymous_n. */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, GitCommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {

		Set<String> existingBranchNames = new HashSet<>(
				CollectionUtils.map(nodesByName.values(), (node) -> node.getBranchName()));
		List<GitCommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(),
				(node) -> node.getBranchName() == null);
		// Newest commits are processed first, so each anonymous name covers the longest
		// still-unnamed first-parent chain from a recent commit.
		Collections.sort(nodesWithoutBranch,
				Comparator.comparingLong(GitCommitGraphNode::getCommitTimestamp).reversed());

		// The counter only grows, and names already in use are skipped. Example: if _anonymous_1
		// exists, the first new chain becomes _anonymous_2.
		int anonCounter = 1;
		for (GitCommitGraphNode node : nodesWithoutBranch) {
			if (node.getBranchName() != null) {
				// Could have been processed in a branch from some head commit
				continue;
			}

			String branchName = null;
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = ANONYMOUS_BRANCH_NAME + anonCounter++;
			}

			while (node != null && node.getBranchName() == null) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);
				node = node.getFirstParent();
			}
		}
	}

	/**
	 * Filters out the commits, based on branch name and Pre-Start. The result is a
	 * commit graph where every commit in the graph is marked with a branch name and
	 * where all commits fall into the configured branch and time range.
	 */
	private void filterGitTree(Map<String, GitCommitGraphNode> nodesByName) {
		List<GitCommitGraphNode> rootNodes = new ArrayList<>();
		List<GitCommitGraphNode> headNodes = new ArrayList<>();

		for (GitCommitGraphNode node : GitCommitGraphNode.topSort(nodesByName.values())) {
			if (!isBranchNameIncludedOrMainBranch(node.getBranchName())) {
				node.remove();
				nodesByName.remove(node.getName());
				continue;
			}
			if (node.isHead()) {
				headNodes.add(node);
			} else if (node.isRoot()) {
				rootNodes.add(node);
			}
		}

		// Commits before the start are trimmed from the roots forward. A successor is removed only
		// once it has itself become a root, so a merge that keeps one in-range parent survives.
		filterNodes(rootNodes, nodesByName, (node) -> node.getCommitTimestamp() < startTimestamp && node.isRoot(),
				GitCommitGraphNode::getSuccessors);

		// Mirrors the start trimming from the heads backward: a parent is removed only once it has
		// become a head itself.
		filterNodes(headNodes, nodesByName, (node) -> node.getCommitTimestamp() > endTimestamp && node.isHead(),
				GitCommitGraphNode::getParents);
	}

	public void filterNodes(List<GitCommitGraphNode> baseNodes, Map<String, GitCommitGraphNode> nodesByName,
			Predicate<GitCommitGraphNode> filterCondition,
			Function<GitCommitGraphNode, List<GitCommitGraphNode>> adjacentNodeSupplier) {
		filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	/**
	 * Recursively traverses all adjacent nodes of {@code baseNodes} if
	 * {@code filterCondition} is fulfilled.
	 */
	public void filterNodes(List<GitCommitGraphNode> baseNodes, Map<String, GitCommitGraphNode> nodesByName,
			Predicate<GitCommitGraphNode> filterCondition,
			Function<GitCommitGraphNode, List<GitCommitGraphNode>> adjacentNodeSupplier,
			Consumer<GitCommitGraphNode> nodeAction) {
		Stack<GitCommitGraphNode> nodesToProcess = new Stack<GitCommitGraphNode>();
		nodesToProcess.addAll(baseNodes);
		// A node reachable from several neighbours may be pushed more than once. It is retested on
		// every pop, so the condition decides again each time.
		while (!nodesToProcess.isEmpty()) {
			GitCommitGraphNode node = nodesToProcess.pop();
			if (filterCondition.test(node)) {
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
	 * Checks that the already contained commits in the commit tree still exist
	 * and that their parents have not changed. If this is not the case, the
	 * repository needs to be rolled back.
	 */
	private Set<String> checkIfRollbackNeededAndGetExistingCommits(ICommitTree commitTree,
			Map<String, GitCommitGraphNode> nodesByName) throws StorageException, RepositoryNeedsRollbackException {
		List<ICommitTreeNode> allCommitTreeNodes = commitTree.getAllNodes();
		Map<String, Long> rollbackTo = new HashMap<>();

		Set<String> existingCommits = new HashSet<>();
		for (ICommitTreeNode commitNode : allCommitTreeNodes) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);
			if (!isConsistent(commitNode, nodesByName.get(commitName))) {
				// Per branch, keeps the earliest inconsistent commit's adjusted timestamp minus
				// one. Example: broken commits at 1000 and 800 on the same branch give a rollback
				// target of 799.
				rollbackTo.merge(commitNode.getRevision().getBranchName(),
						commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);
			}
		}

		// Throws before anything is inserted, so the commit tree is never extended on top of a
		// history that no longer matches git.
		if (!rollbackTo.isEmpty()) {
			throw new RepositoryNeedsRollbackException(
					"Git structure was changed. Probably a force push/rebase has been done.", rollbackTo);
		}

		return existingCommits;
	}

	/** Checks whether a node in the commit tree is consistent with git. */
	private boolean isConsistent(ICommitTreeNode commitNode, GitCommitGraphNode gitNode) {
		if (gitNode == null) {
			getLogger().warn("Encountered commit that is not present in the git repository any more: " + commitNode);
			return false;
		}
		if (!commitNode.getRevision().getBranchName().equals(gitNode.getBranchName())) {
			getLogger().warn("Branch name inconsistent between commit tree and git: " + commitNode + " Git: "
					+ gitNode);
			return false;
		}

		List<String> commitParents = CollectionUtils.map(commitNode.getParentRevisions(), CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), GitCommitGraphNode::getName);
		// Order matters: a swapped first and second parent counts as inconsistent, because the
		// first parent drives labelling and diffs.
		boolean parentListsEqual = commitParents.equals(gitParents);
		if (!parentListsEqual) {
			getLogger().warn("Parent commits in commit tree do not match parents in git. Commit tree:" + commitParents
					+ " vs Git: " + gitParents);
		}
		return parentListsEqual;
	}

	/**
	 * Inserts all nodes that are not yet in the commit tree into it by traversing
	 * the commit graph in a topological order.
	 */
	private void insertNewNodesIntoCommitTree(ICommitTree commitTree, Map<String, GitCommitGraphNode> nodesByName,
			Set<String> existingCommits) {
		// Topological order adds parents before children, which the commit tree needs in order to
		// link parent revisions.
		for (GitCommitGraphNode node : GitCommitGraphNode.topSort(nodesByName.values())) {
			if (!existingCommits.contains(node.getName())) {
				List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
						n -> new CommitTreeRevision(n.getName(), n.getBranchName()));
				commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()),
						node.getCommitTimestamp(), parentRevisions, logger::warn);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		RevCommit commit = repository.getCommit(revision.getRevision());
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changeSet = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp), commit.getAuthorIdent().getName(),
				commit.getFullMessage(), codePatternSupport, startTimestamp);

		// A root commit has nothing to diff against, so every file it contains is reported as
		// added.
		if (commit.getParentCount() == 0) {
			// base revision; add all files in commit
			for (String path : crawl(commit)) {
				changeSet.addChange(path, ERepositoryChangeType.ADD);
			}
		} else {
			// Only the first parent is diffed, so a merge's other parents contribute no changes.
			RevCommit parentCommit = repository.getCommit(commit.getParent(0).getName());
			try {
				String branchName = gitInfoIndex.getBranchName(parentCommit.getName());
				repository.createChangeEntries(commit, parentCommit, changeSet, branchName, "",
						subModuleRecursionDepth);
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}
		return changeSet;
	}

	/**
	 * Determines the change type of the diff, taking into account whether the
	 * old and new modes are included.
	 *
	 * @return The change type, or empty if neither mode is included
	 */
	public Optional<DiffEntry.ChangeType> determineChangeType(DiffEntry diff) {
		// A path that stops being a regular file, such as a file replaced by a symlink, is
		// reported as DELETE. One that becomes a regular file is reported as ADD. Only when both
		// sides are regular files is jgit's own change type kept.
		if (!isIncludedMode(diff.getNewMode())) {
			if (!isIncludedMode(diff.getOldMode())) {
				return Optional.empty();
			}
			return Optional.of(DiffEntry.ChangeType.DELETE);
		} else {
			if (!isIncludedMode(diff.getOldMode())) {
				return Optional.of(DiffEntry.ChangeType.ADD);
			}
			return Optional.of(diff.getChangeType());
		}
	}

	/**
	 * Checks whether the specified mode is a mode that should be included in the
	 * index.
	 */
	public boolean isIncludedMode(FileMode mode) {
		return isIncludedMode(mode.getBits());
	}

	/**
	 * Checks whether the specified mode is a mode that should be included in the
	 * index.
	 */
	public boolean isIncludedMode(int rawModeBits) {
		// Keeps only regular files by testing the octal file-type bits. Example: 0100644 & 0170000
		// = 0100000, so it is included, and so is 0100755. A symlink (0120000), a tree (0040000)
		// or a submodule gitlink (0160000) yields a different type and is excluded.
		return (rawModeBits & 0170000) == 0100000; // is it a regular file?
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		RevCommit commit = repository.getCommit(revision.getRevision());
		return crawl(commit);
	}

	/** Crawls the commit. */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, subModuleRecursionDepth);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return repository.getContent(path, revision.getRevision(), subModuleRecursionDepth).orElseThrow(
				() -> new RepositoryException("File " + path + " not found for revision " + revision.getRevision()));
	}

	/** {@inheritDoc} */
	@Override
	public String getMainBranchName() {
		return StringUtils.defaultIfNull(branchName, "master");
	}
}
