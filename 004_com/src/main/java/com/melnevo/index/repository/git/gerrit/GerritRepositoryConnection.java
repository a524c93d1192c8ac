package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Gerrit repository connection for Git repositories.
 * <p/>
 * This connection also fetches the Gerrit review branches (e.g.
 * refs/changes/35/26/3).
 */
public class GerritRepositoryConnection extends GitRepositoryConnection {

	/** Prefix for the names of Gerrit branches */
	public static final String GERRIT_BRANCH_PREFIX = "gerrit-change-";
	/** see {@link GerritRepositoryConnection#extractChangeId(String)} */
	private static final Pattern CHANGE_ID_PATTERN = Pattern.compile("Change-Id:\\s+(\\w[0-9a-fA-F]+)\\b");

	/** Wildcard ref specs to fetch the Gerrit remote branches */
	private static final Set<RefSpec> REF_SPECS = new HashSet<>();

	static {
		// Yields one wildcard spec per two-digit directory, "00" through "99". Gerrit shards
		// change refs by the last two digits of the change number, as in refs/changes/35/26/3. The
		// leading '+' lets git accept non-fast-forward updates of rewritten patch sets.
		for (int i = 0; i <= 99; i++) {
			String specNumber = StringUtils.flushRight(String.valueOf(i), 2, '0');
			REF_SPECS.add(new RefSpec("+refs/changes/" + specNumber + "/*:refs/changes/" + specNumber + "/*"));
		}
	}

	/** Number of batches for Gerrit ref updates */
	private final int numberOfRefBatches;

	public GerritRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport, URI repositoryUrl,
			String userName, String password, String workingDirectory, String projectId, String gerritProjectName,
			GitRepositoryInfoIndex gitInfoIndex, boolean includeSubModules, int subModuleRecursionDepth,
			int numberOfRefBatches, Optional<GitPrivateKeyOption> privateKeyOption, ILogger logger)
			throws RepositoryException, URISyntaxException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport,
				new URI(StringUtils.ensureEndsWith(repositoryUrl.toString(), "/") + gerritProjectName), userName,
				password, workingDirectory, projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth,
				privateKeyOption, logger);
		this.numberOfRefBatches = numberOfRefBatches;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<RefSpec> getRefSpecs() {
		return REF_SPECS;
	}

	/** {@inheritDoc} */
	@Override
	protected int getNumberOfRefBatches() {
		return numberOfRefBatches;
	}

	/** {@inheritDoc} */
	@Override
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		// The order matters. Unlabeled change commits are removed first, then review branches are
		// labeled and linearized. Virtual merges come last because they expect the review branch
		// heads to already be GerritCommitGraphNodes.
		Map<String, String> commitHashToReviewBranchName = computeAllReviewBranchNames();
		removeInconsistentNodesFromGraph(nodesByName, commitHashToReviewBranchName);

		Collection<CommitGraphNode> nodes = nodesByName.values();

		Map<String, List<CommitGraphNode>> branchNameToCommitGraphNodes = buildAndLabelReviewBranches(
				commitHashToReviewBranchName, nodes);
		linearizeReviewBranches(nodesByName, branchNameToCommitGraphNodes);

		createVirtualMergeCommits(nodesByName, branchNameToCommitGraphNodes, commitHashToReviewBranchName);
	}

	/**
	 * Removes Gerrit {@link CommitGraphNode}s that have no branch name or an
	 * anonymous one.
	 */
	private static void removeInconsistentNodesFromGraph(Map<String, CommitGraphNode> nodesByName,
			Map<String, String> commitHashToReviewBranchName) {
		Set<CommitGraphNode> nodesToRemove = new HashSet<>();
		for (Map.Entry<String, CommitGraphNode> entry : nodesByName.entrySet()) {
			CommitGraphNode node = entry.getValue();
			String branchName = commitHashToReviewBranchName.get(node.getName());
			if (branchName == null) {
				branchName = node.getBranchName();
			}
			// Nodes carrying a Change-Id but without a real branch are spliced out. Their parents
			// and successors are connected directly.
			if ((StringUtils.isEmpty(branchName) || branchName.startsWith("_anonymous_"))
					&& extractChangeId(node.getCommitMessage()).isPresent()) {
				removeNodeFromAndAdjustParentsAndSuccessors(node);
				nodesToRemove.add(node);
			}
		}
		// The map entries are removed only after the loop, since removing them while iterating the
		// entry set would fail.
		for (CommitGraphNode gitCommitGraphNode : nodesToRemove) {
			nodesByName.remove(gitCommitGraphNode.getName());
		}
	}

	/**
	 * Removes a {@link CommitGraphNode} from the graph by replacing it as
	 * parent/successor in all surrounding commits
	 */
	private static void removeNodeFromAndAdjustParentsAndSuccessors(CommitGraphNode node) {
		List<CommitGraphNode> successors = node.getSuccessors();
		for (CommitGraphNode successor : successors) {
			// The successors adopt the removed node's parents. The parents, in turn, adopt its
			// successors, so no edge is lost.
			successor.replaceParent(node, node.getParents());
		}
		for (CommitGraphNode parent : node.getParents()) {
			parent.replaceSuccessor(node, node.getSuccessors());
		}
	}

	/**
	 * New merge commits will be created artificially on {@link CommitGraphNode}
	 * s of non-Gerrit branches that have received Gerrit commits by replacing
	 * it as the root of the review commit branch
	 */
	private static void createVirtualMergeCommits(Map<String, CommitGraphNode> nodesByName,
			Map<String, List<CommitGraphNode>> branchNameToCommitGraphNodes,
			Map<String, String> commitHashToReviewBranchName) {
		for (Map.Entry<String, CommitGraphNode> entry : nodesByName.entrySet()) {
			CommitGraphNode node = entry.getValue();
			if (!shouldCreateVirtualMerge(node, node.getBranchName())) {
				continue;
			}
			String branchName = commitHashToReviewBranchName.get(entry.getKey());
			List<CommitGraphNode> reviewBranchNodes = branchNameToCommitGraphNodes.get(branchName);
			if (reviewBranchNodes == null || reviewBranchNodes.isEmpty()) {
				continue;
			}
			createVirtualMergeCommitOnNode(node, nodesByName, reviewBranchNodes);
		}
	}

	/**
	 * Creates the virtual merge commits and adds it into the commit graph
	 * wherever necessary
	 */
	private static void createVirtualMergeCommitOnNode(CommitGraphNode node, Map<String, CommitGraphNode> nodesByName,
			List<CommitGraphNode> reviewBranchNodes) {
		GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.fromNode(node, nodesByName);
		// The merge node is stored under the original hash, so later lookups by hash find it
		// instead of the plain node.
		nodesByName.put(extractCommitHash(node), gerritCommitGraphNode);
		CommitGraphNode linearizedParentNode = gerritCommitGraphNode.getFirstParent();

		// replace single successor of linearized parent
		linearizedParentNode.replaceSuccessor(node, gerritCommitGraphNode);

		// replace multiple successors of created merge commit
		for (CommitGraphNode successorNode : gerritCommitGraphNode.getSuccessors()) {
			successorNode.replaceParent(node, gerritCommitGraphNode);
		}

		// replace unsupplied parent edge of merge commit
		CommitGraphNode latestCommitOnReviewBranch = CollectionUtils.getLast(reviewBranchNodes);
		// This cast holds only because linearizeReviewBranches has already replaced every
		// review-branch node in nodesByName.
		GerritCommitGraphNode latestGerritReviewCommit = (GerritCommitGraphNode) nodesByName
				.get(extractCommitHash(latestCommitOnReviewBranch));

		latestGerritReviewCommit.addNewSuccessor(gerritCommitGraphNode);
		gerritCommitGraphNode.addNewParent(latestGerritReviewCommit);
	}

	/**
	 * True iff a {@link CommitGraphNode} is on a non-Gerrit branch, carries a
	 * Gerrit change Id and has exactly one parent. Can therefore receive a
	 * virtual merge commit to represent the incorporation of review commits
	 * into its branch.
	 */
	public static boolean shouldCreateVirtualMerge(CommitGraphNode node, String branchName) {
		// One parent is required because the virtual merge adds the review branch head as a second
		// parent.
		return !StringUtils.isEmpty(branchName) && !isGerritBranch(branchName) && isGerritCommit(node)
				&& node.getParents().size() == 1;
	}

	/** True iff the node received a Gerrit change Id */
	private static boolean isGerritCommit(CommitGraphNode node) {
		return extractChangeId(node.getCommitMessage()).isPresent();
	}

	/**
	 * Builds linear Gerrit review branches from JGit's branching information
	 * 
	 * @return Mapping of review branch names to the corresponding branches
	 *         consisting of {@link CommitGraphNode}s
	 */
	private Map<String, List<CommitGraphNode>> buildAndLabelReviewBranches(
			Map<String, String> commitHashToReviewBranchName, Collection<CommitGraphNode> nodes) {
		Map<String, List<CommitGraphNode>> reviewBranchNameToCommitGraphNodes = new HashMap<>();
		for (CommitGraphNode node : nodes) {
			String commitHash = extractCommitHash(node);
			if (!commitHashToReviewBranchName.containsKey(commitHash)) {
				continue;
			}
			String reviewBranchName = commitHashToReviewBranchName.get(commitHash);
			// Commits already on a named branch keep that name and do not join the review branch.
			if (node.hasBranchNameSet()) {
				continue;
			}
			node.setBranchName(reviewBranchName);
			List<CommitGraphNode> commitGraphNodes = reviewBranchNameToCommitGraphNodes.getOrDefault(reviewBranchName,
					new ArrayList<>());
			commitGraphNodes.add(node);
			reviewBranchNameToCommitGraphNodes.put(reviewBranchName, commitGraphNodes);
		}
		for (Map.Entry<String, List<CommitGraphNode>> entry : reviewBranchNameToCommitGraphNodes.entrySet()) {
			List<CommitGraphNode> branchNodes = entry.getValue();
			sortByRefNo(branchNodes);
			filterOutNodesOrphanedByRebase(branchNodes, nodes);
			reviewBranchNameToCommitGraphNodes.put(entry.getKey(), branchNodes);
		}
		return reviewBranchNameToCommitGraphNodes;
	}

	/**
	 * Rearranges {@link CommitGraphNode}s into linear review branches and
	 * replaces them by a corresponding {@link GerritCommitGraphNode}
	 */
	private static void linearizeReviewBranches(Map<String, CommitGraphNode> nodesByName,
			Map<String, List<CommitGraphNode>> branchNameToCommitGraphNodes) {
		branchNameToCommitGraphNodes.values()
				.forEach(commitGraphNodes -> linearizeReviewBranch(nodesByName, commitGraphNodes));
	}

	/**
	 * Sorts the nodes by the sequence number of their Gerrit refs.
	 */
	private void sortByRefNo(List<CommitGraphNode> branchNodes) {
		// Fewer than two nodes need no ordering, so the ref map is not loaded.
		if (branchNodes.size() < 2) {
			return;
		}
		Map<AnyObjectId, Set<Ref>> peeledObjectsToRefMap = repository.getRepository().getAllRefsByPeeledObjectId();
		branchNodes.sort((node1, node2) -> GerritSortingUtil.compareNodesBySequenceNumber(node1, node2,
				peeledObjectsToRefMap, logger));
	}

	/**
	 * Re-establishes parent/successor relations for a single Gerrit branch and
	 * replaces its nodes by {@link GerritCommitGraphNode}s
	 * 
	 * @param orderedNodesToLinearize
	 *            the GerritRef-ordered {@link CommitGraphNode}s to linearize
	 */
	private static void linearizeReviewBranch(Map<String, CommitGraphNode> nodesByName,
			List<CommitGraphNode> orderedNodesToLinearize) {
		Optional<GerritCommitGraphNode> lastEncounteredNode = Optional.empty();
		for (CommitGraphNode gitCommitGraphNode : orderedNodesToLinearize) {
			GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.fromNode(gitCommitGraphNode,
					nodesByName);
			List<CommitGraphNode> originalParents = gerritCommitGraphNode.getParents();

			// wire successor, parent and store the processed commit
			if (!lastEncounteredNode.isPresent()) {
				// The first node keeps its original parents and only takes the place of the old
				// node in their successor lists. Every later node drops its original parents and
				// hangs off the previous node, so the branch becomes a chain in ref order.
				gerritCommitGraphNode.replaceSuccessorInParents(gitCommitGraphNode);
			} else {
				for (CommitGraphNode parentNode : originalParents) {
					parentNode.removeSuccessor(gitCommitGraphNode);
				}
				gerritCommitGraphNode.setNewParent(lastEncounteredNode.get());
				lastEncounteredNode.get().addNewSuccessor(gerritCommitGraphNode);
			}
			gerritCommitGraphNode.replaceParentInSuccessors(gitCommitGraphNode);

			lastEncounteredNode = Optional.of(gerritCommitGraphNode);
			// From here on, lookups by this hash return the Gerrit node.
			nodesByName.put(extractCommitHash(gitCommitGraphNode), gerritCommitGraphNode);
		}

		// re-establish successor relation for HEAD of branch
		if (lastEncounteredNode.isPresent()) {
			GerritCommitGraphNode node = lastEncounteredNode.get();
			node.getSuccessors().forEach(successor -> {
				CommitGraphNode originalNode = CollectionUtils.getLast(orderedNodesToLinearize);
				nodesByName.get(extractCommitHash(successor)).replaceParent(originalNode, node);
			});
		}
	}

	/**
	 * Removes all commits from the branch whose parents are not all parents of
	 * the latest commit of the branch.
	 */
	private void filterOutNodesOrphanedByRebase(List<CommitGraphNode> orderedNodesToLinearize,
			Collection<CommitGraphNode> nodes) {
		if (orderedNodesToLinearize.isEmpty()) {
			logger.warn("Encountered empty branch node list");
			return;
		}
		CommitGraphNode latestCommit = CollectionUtils.getLast(orderedNodesToLinearize);
		Set<CommitGraphNode> parentNodes = new HashSet<>();
		parentNodes.addAll(latestCommit.getParents());
		// Keeps only commits whose parents are all parents of the newest patch set. For example, a
		// patch set based on an older base commit is dropped once the change was rebased.
		List<CommitGraphNode> nodesToRemove = CollectionUtils.filter(orderedNodesToLinearize,
				commitNode -> !parentNodes.containsAll(commitNode.getParents()));
		nodesToRemove.forEach(GerritRepositoryConnection::removeNodeFromAndAdjustParentsAndSuccessors);
		orderedNodesToLinearize.removeAll(nodesToRemove);
		nodes.removeAll(nodesToRemove);
		// The removed nodes lose their review branch name, so they are no longer treated as part
		// of it.
		nodesToRemove.forEach(node -> node.setBranchName(""));
	}

	public static String extractCommitHash(CommitGraphNode gitCommitGraphNode) {
		return gitCommitGraphNode.getName();
	}

	/**
	 * @return a mapping between Gerrit HEAD commit Ids and the corresponding
	 *         review branch names
	 */
	private Map<String, String> computeAllReviewBranchNames() throws RepositoryException {
		Collection<Ref> changeRefs = repository.getChangeRefs();
		Map<String, String> commitHashToBranchName = new HashMap<>();
		for (Ref changeRef : changeRefs) {
			// "refs/changes/35/26/3" splits into refs, changes, 35, 26, 3. The change number "26"
			// gives the branch "gerrit-change-26". All patch sets of one change therefore share a
			// branch name.
			String[] parts = changeRef.getName().split("/");
			// Fewer than four segments leave no change number to read.
			if (parts.length < 4) {
				logger.warn("Could not parse ref: " + changeRef.getName() + ". Skipping...");
				continue;
			}
			String changeNumber = parts[3];
			String commitHash = changeRef.getObjectId().getName();
			commitHashToBranchName.put(commitHash, GERRIT_BRANCH_PREFIX + changeNumber);
		}
		return commitHashToBranchName;
	}

	/*
	 * Extracts the Gerrit change Id of a commit message. Assumes only a single
	 * occurrence of a change Id in any commit message.
	 */
	public static Optional<String> extractChangeId(String commitMessage) {
		Pattern changeId = CHANGE_ID_PATTERN;
		Matcher matcher = changeId.matcher(commitMessage);
		// Only the first match counts. For example, "Change-Id: Iab12" yields "Iab12", and a
		// message without that line yields empty.
		if (matcher.find()) {
			return Optional.of(matcher.group(1));
		}
		return Optional.empty();
	}

	public static boolean isGerritBranch(String branchName) {
		// Review branch names are always built with this prefix in computeAllReviewBranchNames.
		return branchName.startsWith(GERRIT_BRANCH_PREFIX);
	}

}
