package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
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
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Contains the core logic that is necessary to nicely handle the commit history in a repository hosted by Gerrit.
 * <p>
 * The general workflow is like this. For each change:
 * <ol>
 * <li>{@link #buildAndLabelReviewBranches(Collection)} determines the changeSetBranchName of each commit as well as the
 * ordered list of commits that belong to each change set (as so-called "Ref-Nos").</li>
 * <li>During {@link #linearizeReviewBranches(Map, Map)}, each of these change sets are linearized, i.e. the
 * respective child-parent relationship of the commits of a change set is redefined so that there is exactly one child
 * and one parent for each commit.</li>
 * <li>{@link #createVirtualMergeCommitOnNode(CommitGraphNode, Map, List)} finally connects all the structures created
 * by the above methods together. We create merge commits between the HEAD commit (i.e. the last Ref-No) of each change
 * set and the commit on the mainline that was the last existing commit when the given change set was committed. At this
 * point, the commit history between Gerrit and the mainline are delinearized again. This final step makes it possible
 * to get a <code>startCommit</code> for finding out what mainline commits were contained in a given change set.</li>
 * </ol>
 * <p>
 * These steps are executed in {@link #processLabeledNodes(Map)}.
 */
public class GerritRepositoryConnection extends GitRepositoryConnection {

	/** Branch prefix used by Gerrit */
	public static final String GERRIT_BRANCH_PREFIX = "gerrit-change-";

	/**
	 * Regex pattern to extract change IDs from commit messages.
	 */
	private static final Pattern CHANGE_ID_PATTERN = Pattern.compile("Change-Id:\\s+(\\w[0-9a-fA-F]+)\\b");

	/** Ref specs used for fetching from Gerrit. */
	private static final Set<RefSpec> REF_SPECS = new HashSet<>();

	/** The number of batches into which {@link #REF_SPECS} are split when fetching. */
	private final int numberOfRefBatches;

	/** Initialize ref specs. Each ref spec refers to a subtree of gerrit commits */
	static {
		// Gerrit stores each change under refs/changes/XX/..., where XX is a two-digit bucket.
		// Covering 00 to 99 gives 100 specs that together span every change and can be fetched in
		// batches. The leading "+" lets fetches overwrite refs whose history was rewritten.
		for (int i = 0; i <= 99; i++) {
			// Pads to two characters so single digits match the bucket names, e.g. 7 becomes 07.
			String specNumber = StringUtils.flushRight(String.valueOf(i), 2, '0');
			REF_SPECS.add(new RefSpec("+refs/changes/" + specNumber + "/*:refs/changes/" + specNumber + "/*"));
		}
	}

	/** Stores for each commit hash a {@link GerritCommitInformation} object. */
	private final Map<String, GerritCommitInformation> idToNodeInfo = new HashMap<>();

	/** Constructor. */
	public GerritRepositoryConnection(String connectionIdentifier, String defaultBranchName,
									  IncludeExcludeAntPatternSupport codePatternSupport,
									  String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
									  IncludeExcludeRegexSupport branchPatternSupport, URI repositoryUrl,
									  String userName, String password, String workingDirectory, String projectId,
									  String gerritProjectName, GitRepositoryInfoIndex gitInfoIndex,
									  boolean includeSubModules, int subModuleRecursionDepth, int numberOfRefBatches,
									  Optional<GitPrivateKeyOption> privateKeyOption, ILogger logger)
			throws RepositoryException, URISyntaxException {
		// The slash is appended only when missing, so a base with or without a trailing slash
		// yields exactly one separator before the project name.
		super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport, new URI(StringUtils.ensureEndsWith(repositoryUrl.toString(), "/") + gerritProjectName),
				userName, password, workingDirectory, projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth,
				privateKeyOption, logger);
		this.numberOfRefBatches = numberOfRefBatches;
	}

	@Override
	protected Set<RefSpec> getRefSpecs() {
		// This static set is shared by every connection instance, so callers must not modify it.
		return REF_SPECS;
	}

	@Override
	protected int getNumberOfRefBatches() {
		// Comes from the connector's ref-batches parameter, which defaults to 1, meaning all 100
		// specs in one batch.
		return numberOfRefBatches;
	}

	/**
	 * Extract gerrit-related information from labeled nodes and construct the commit graph. This setups up the nodes
	 * related to Gerrit change requests so the can be combined with the mainline using synthetic merge nodes. For the
	 * given Gerrit commits, this connects them in a linear change set wise way. Add and connects synthetic merge nodes
	 * for all gerrit commits
	 */
	@Override
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		// Must run first because every later step reads idToNodeInfo. Entries persist across
		// calls, and for a commit hash the first recorded ref wins.
		fillIdToNodeInfoMap();

		// Runs before labeling so that dropped nodes never enter a review branch list.
		removeInconsistentNodesFromGraph(nodesByName);

		Map<String, List<CommitGraphNode>> branchNameToCommitGraphNodes = buildAndLabelReviewBranches(nodesByName.values());

		linearizeReviewBranches(nodesByName, branchNameToCommitGraphNodes);

		// Must follow linearization: the review-branch head is cast to GerritCommitGraphNode,
		// which only linearizeReviewBranch puts into nodesByName.
		createVirtualMergeCommits(nodesByName, branchNameToCommitGraphNodes);
	}

	/**
	 * Removes all nodes from the graph that have no (or only an anonymous) branch name AND have a Gerrit Change-Id in
	 * the message.
	 */
	private void removeInconsistentNodesFromGraph(Map<String, CommitGraphNode> nodesByName) {
		Set<CommitGraphNode> nodesToRemove = new HashSet<>();
		for (Map.Entry<String, CommitGraphNode> entry : nodesByName.entrySet()) {
			CommitGraphNode node = entry.getValue();
			String branchName = node.getBranchName();
			// A change ref always yields a non-empty "gerrit-change-" name. So only Change-Id
			// commits without a change ref and without a real branch are removed.
			if (idToNodeInfo.containsKey(node.getName())) {
				branchName = idToNodeInfo.get(node.getName()).changeSetBranchName;
			}

			if ((StringUtils.isEmpty(branchName) || branchName.startsWith("_anonymous_"))
					&& isGerritCommit(node)) {
				// The node is unlinked from its neighbours now, but map removal is deferred
				// because nodesByName is being iterated.
				removeNodeFromAndAdjustParentsAndSuccessors(node);
				nodesToRemove.add(node);
			}
		}

		for (CommitGraphNode gitCommitGraphNode : nodesToRemove) {
			nodesByName.remove(gitCommitGraphNode.getName());
		}
	}

	/** Removes the given node from the parents and successors connecting them to its direct neighbors */
	private static void removeNodeFromAndAdjustParentsAndSuccessors(CommitGraphNode node) {
		List<CommitGraphNode> successors = node.getSuccessors();
		for (CommitGraphNode successor : successors) {
			// Each successor inherits all of the removed node's parents, and each parent inherits
			// all of its successors. This keeps ancestry reachable across the gap. The removed
			// node's own lists are left unchanged.
			successor.replaceParent(node, node.getParents());
		}

		for (CommitGraphNode parent : node.getParents()) {
			parent.replaceSuccessor(node, node.getSuccessors());
		}
	}

	/**
	 * Find all those commits that are not originally part of the gerrit change-request branch, i.e. the original nodes
	 * that were not linearized, and merge them.
	 */
	private void createVirtualMergeCommits(Map<String, CommitGraphNode> nodesByName,
										   Map<String, List<CommitGraphNode>> branchNameToCommitGraphNodes) {

		for (Map.Entry<String, CommitGraphNode> entry : nodesByName.entrySet()) {
			CommitGraphNode node = entry.getValue();
			String branchName = node.getBranchName();

			// Only single-parent commits on a named non-Gerrit branch that carry a Change-Id
			// qualify. Such commits are typically a patch set that landed on the mainline.
			if (!shouldCreateVirtualMerge(node, branchName)) {
				continue;
			}

			GerritCommitInformation gerritCommitInformation = idToNodeInfo.get(entry.getKey());

			if (gerritCommitInformation == null) {
				continue;
			}

			branchName = gerritCommitInformation.changeSetBranchName;

			// The node itself is not in this list, because buildAndLabelReviewBranches skips nodes
			// that already have a branch name.
			List<CommitGraphNode> reviewBranchNodes = branchNameToCommitGraphNodes.get(branchName);

			if (reviewBranchNodes == null || reviewBranchNodes.isEmpty()) {
				continue;
			}

			createVirtualMergeCommitOnNode(node, nodesByName, reviewBranchNodes);
		}
	}

	/**
	 * Create a virtual merge commit from a node on the mainline connecting it to the HEAD commit of the given review branch.
	 */
	private void createVirtualMergeCommitOnNode(CommitGraphNode node, Map<String, CommitGraphNode> nodesByName, List<CommitGraphNode> reviewBranchNodes) {
		GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.fromNode(node, nodesByName);
		// Replaces the entry under the node's own key, so later lookups return the wrapper.
		nodesByName.put(extractCommitHash(node), gerritCommitGraphNode);

		// shouldCreateVirtualMerge guaranteed exactly one parent, so this is the mainline parent.
		CommitGraphNode linearizedParentNode = gerritCommitGraphNode.getFirstParent();
		linearizedParentNode.replaceSuccessor(node, gerritCommitGraphNode);
		for (CommitGraphNode successorNode : gerritCommitGraphNode.getSuccessors()) {
			successorNode.replaceParent(node, gerritCommitGraphNode);
		}

		int nodePatchSetNumber = idToNodeInfo.get(node.getName()).patchSetNumber;
		CommitGraphNode latestCommitOnReviewBranch = null;

		// Scans from the highest patch set down and picks the newest review commit with a strictly
		// lower number. Example: with review patch sets 1, 2, 4 and a mainline node at patch set
		// 3, patch set 2 is chosen.
		for (int i = reviewBranchNodes.size() - 1; i >= 0; i--) {
			int latestPatchSetNumber = idToNodeInfo.get(reviewBranchNodes.get(i).getName()).patchSetNumber;

			if (latestPatchSetNumber < nodePatchSetNumber) {
				latestCommitOnReviewBranch = reviewBranchNodes.get(i);
				break;
			}
		}

		// If no lower patch set exists (e.g. the mainline node is patch set 1), the node keeps its
		// wrapper but gets no second parent.
		if (latestCommitOnReviewBranch == null) {
			logger.warn("Did not find a potential parent for " + node.getName());
			return;
		}

		// The cast holds because linearizeReviewBranch stored a GerritCommitGraphNode for every
		// review-branch node.
		GerritCommitGraphNode latestGerritReviewCommit = (GerritCommitGraphNode) nodesByName.get(extractCommitHash(latestCommitOnReviewBranch));

		// Adding the review head as an extra parent turns the mainline node into a two-parent
		// merge.
		latestGerritReviewCommit.addNewSuccessor(gerritCommitGraphNode);
		gerritCommitGraphNode.addNewParent(latestGerritReviewCommit);
	}

	private static boolean shouldCreateVirtualMerge(CommitGraphNode node, String branchName) {
		// Empty names are rejected before the prefix check.
		return !StringUtils.isEmpty(branchName) && !isGerritBranch(branchName) && isGerritCommit(node) && node.getParents().size() == 1;
	}

	private static boolean isGerritCommit(CommitGraphNode node) {
		return extractChangeId(node.getCommitMessage()).isPresent();
	}

	/**
	 * Finds and labels all the nodes that belong to a review branch. Determines the ordered Ref-No lists for each
	 * change set.
	 */
	private Map<String, List<CommitGraphNode>> buildAndLabelReviewBranches(Collection<CommitGraphNode> nodes) {
		Map<String, List<CommitGraphNode>> reviewBranchNameToCommitGraphNodes = new HashMap<>();

		for (CommitGraphNode node : nodes) {
			String commitHash = extractCommitHash(node);

			if (!idToNodeInfo.containsKey(commitHash)) {
				continue;
			}

			String reviewBranchName = idToNodeInfo.get(commitHash).changeSetBranchName;

			// Nodes already on a real branch keep their name and stay out of the review lists.
			if (!node.hasBranchNameSet()) {
				node.setBranchName(reviewBranchName);

				List<CommitGraphNode> commitGraphNodes = reviewBranchNameToCommitGraphNodes.getOrDefault(reviewBranchName, new ArrayList<>());
				commitGraphNodes.add(node);
				reviewBranchNameToCommitGraphNodes.put(reviewBranchName, commitGraphNodes);
			}
		}

		for (Map.Entry<String, List<CommitGraphNode>> entry : reviewBranchNameToCommitGraphNodes.entrySet()) {
			List<CommitGraphNode> branchNodes = entry.getValue();
			sortByRefNo(branchNodes);
			// Because nodes is the values view of nodesByName, removing from it also removes the
			// map entries.
			filterOutNodesOrphanedByRebase(branchNodes, nodes);
			reviewBranchNameToCommitGraphNodes.put(entry.getKey(), branchNodes);
		}

		return reviewBranchNameToCommitGraphNodes;
	}

	/**
	 * Linearizes the Gerrit-related commit graph.
	 */
	private static void linearizeReviewBranches(Map<String, CommitGraphNode> nodesByName,
												Map<String, List<CommitGraphNode>> branchNameToCommitGraphNodes) {

		branchNameToCommitGraphNodes.values().forEach(commitGraphNodes -> linearizeReviewBranch(nodesByName, commitGraphNodes));
	}

	/**
	 * For the given change set (i.e. a list of nodes in the Gerrit reference graph), sorts the
	 * nodes according to their ref-no (patchset number).
	 */
	private void sortByRefNo(List<CommitGraphNode> branchNodes) {
		if (branchNodes.size() < 2) {
			return;
		}

		// Sorts ascending by patch set, so the last element is the newest patch set and becomes
		// the branch head.
		branchNodes.sort(Comparator.comparingInt(node -> idToNodeInfo.get(node.getName()).patchSetNumber));
	}

	/**
	 * Linearizes the given list of nodes that belong to a given review branch. During that process, the children of the
	 * nodes are re-attached to the last linearized node.
	 */
	private static void linearizeReviewBranch(Map<String, CommitGraphNode> nodesByName, List<CommitGraphNode> orderedNodesToLinearize) {
		Optional<GerritCommitGraphNode> lastEncounteredNode = Optional.empty();

		for (CommitGraphNode gitCommitGraphNode : orderedNodesToLinearize) {
			GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.fromNode(gitCommitGraphNode, nodesByName);
			List<CommitGraphNode> originalParents = gerritCommitGraphNode.getParents();

			// The first patch set keeps its original parents, which now point at the wrapper.
			// Every later one is cut from its original parents and chained to the previous patch
			// set.
			if (!lastEncounteredNode.isPresent()) {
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

			// Stores the wrapper so that later steps, and other branches, resolve this hash to the
			// linearized node.
			nodesByName.put(extractCommitHash(gitCommitGraphNode), gerritCommitGraphNode);
		}

		if (lastEncounteredNode.isPresent()) {
			GerritCommitGraphNode node = lastEncounteredNode.get();
			// Successors are looked up in nodesByName so that a successor already replaced by a
			// wrapper receives the update instead of a stale object.
			node.getSuccessors().forEach(successor -> {
				CommitGraphNode originalNode = CollectionUtils.getLast(orderedNodesToLinearize);
				nodesByName.get(extractCommitHash(successor)).replaceParent(originalNode, node);
			});
		}
	}

	/**
	 * Takes the latest commit in {@code orderedNodesToLinearize} and detaches all nodes of the list whose parents are
	 * not all parents of the latest commit, i.e. nodes orphaned by a rebase of the branch. These nodes are removed from
	 * the list and from the given node collection, and their branch name is cleared.
	 */
	private void filterOutNodesOrphanedByRebase(List<CommitGraphNode> orderedNodesToLinearize, Collection<CommitGraphNode> nodes) {
		if (orderedNodesToLinearize.isEmpty()) {
			logger.warn("Encountered empty branch node list");
			return;
		}
		CommitGraphNode latestCommit = CollectionUtils.getLast(orderedNodesToLinearize);
		Set<CommitGraphNode> parentNodes = new HashSet<>(latestCommit.getParents());

		// A node is kept only if all its parents are parents of the newest patch set. The newest
		// one always survives, and so does a parentless node. Example: patch sets 1 and 2 on base
		// B and patch set 3 rebased onto C leave only patch set 3.
		List<CommitGraphNode> nodesToRemove = CollectionUtils.filter(orderedNodesToLinearize, commitNode -> !parentNodes.containsAll(commitNode.getParents()));

		nodesToRemove.forEach(GerritRepositoryConnection::removeNodeFromAndAdjustParentsAndSuccessors);
		orderedNodesToLinearize.removeAll(nodesToRemove);
		// nodes may be a map's values view, in which case this removes the nodes' map entries too.
		nodes.removeAll(nodesToRemove);

		nodesToRemove.forEach(node -> node.setBranchName(""));
	}

	/** Extracts the name of the given node, usually the commit hash */
	public static String extractCommitHash(CommitGraphNode gitCommitGraphNode) {
		return gitCommitGraphNode.getName();
	}

	/** Fills the {@link #idToNodeInfo} map with the information from the Gerrit change refs. */
	private void fillIdToNodeInfoMap() throws RepositoryException {
		Collection<Ref> changeRefs = repository.getChangeRefs();

		for (Ref changeRef : changeRefs) {
			// Example: refs/changes/34/1234/5 splits into five parts, giving branch
			// gerrit-change-1234 and patch set 5. Refs with fewer parts are skipped.
			String[] parts = changeRef.getName().split("/");
			if (parts.length < 5) {
				logger.warn("Could not parse ref: " + changeRef.getName() + ". Skipping...");
				continue;
			}

			String commitHash = changeRef.getObjectId().getName();
			String changeNumber = parts[3];
			String branchName = GERRIT_BRANCH_PREFIX + changeNumber;
			int patchsetNumber = Integer.parseInt(parts[4]);

			// When several refs point to the same commit, the first one returned is kept.
			if (idToNodeInfo.containsKey(commitHash)) {
				logger.warn("Found multiple review branches for " + commitHash + ". New: " + branchName
						+ ", Existing: " + idToNodeInfo.get(commitHash).changeSetBranchName + ". Skipping new one.");
				continue;
			}

			idToNodeInfo.put(commitHash, new GerritCommitInformation(branchName, patchsetNumber));
		}
	}

	/**
	 * Extracts the Change-Id from the given commit message.
	 */
	public static Optional<String> extractChangeId(String commitMessage) {
		// find() returns the first "Change-Id:" line anywhere in the message. The captured id is a
		// word character followed by at least one hex digit, e.g. "Change-Id: Iab12" gives Iab12.
		Matcher matcher = CHANGE_ID_PATTERN.matcher(commitMessage);

		if (matcher.find()) {
			return Optional.of(matcher.group(1));
		}

		return Optional.empty();
	}

	/** @return true if the given branch name resembles a Gerrit change set branch. */
	public static boolean isGerritBranch(String branchName) {
		return branchName.startsWith(GERRIT_BRANCH_PREFIX);
	}

	/**
	 * Data class for the reference list information used in this class.
	 */
	private static class GerritCommitInformation {

		/**
		 * The patch set number, i.e. the index of the respective node in the list
		 * of commits belonging to a change set.
		 */
		public final int patchSetNumber;

		/** The branch name of the branch belonging to the patch set. */
		public final String changeSetBranchName;

		public GerritCommitInformation(String changeSetBranchName, int patchSetNumber) {

			this.changeSetBranchName = changeSetBranchName;
			this.patchSetNumber = patchSetNumber;
		}
	}
}
