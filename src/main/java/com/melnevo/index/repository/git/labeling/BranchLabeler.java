package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Logic to label branches
 */
public class BranchLabeler implements IBranchLabeler {

	private static final String ORIGIN_PREFIX = "origin/";
	private static final String UPSTREAM_PREFIX = "upstream/";
	private static final String REMOTES_ORIGIN_PREFIX = "remotes/origin/";

	/** Branch labels already set by previous runs, used to keep consistent labels. */
	Map<String, String> branchByCommitFromGitInfoIndex;

	/** Nodes that still have to be processed. */
	Map<String, CommitGraphNode> nodesByName;

	/**
	 * Name of the latest node per branch. This is used to verify that a new node
	 * added to a branch fits consistently on the existing latest branch node.
	 *
	 * <p>
	 * The assumption is that a branch is relatively linear, so that verifying with
	 * the latest node is sufficient.
	 * </p>
	 *
	 * <p>
	 * This map is populated from the {@link #branchByCommitFromGitInfoIndex}
	 * and any branched that have been continued in the current run.
	 * </p>
	 */
	Map<String, String> latestNodeByBranch = new HashMap<>();

	/** Number of nodes per branch. */
	CounterSet<String> numberOfNodesOnBranch = new CounterSet<>();

	/**
	 * The main or master branch. Preferably we want everything to be on this branch
	 */
	String defaultBranchName;

	private ILogger logger;

	private final List<IBranchRecommendationStrategy> branchRecommendationStrategies = new ArrayList<>();

	public BranchLabeler(Map<String, String> branchByCommitFromGitInfoIndex, Map<String, CommitGraphNode> nodesByName,
			PairList<String, String> branchesWithHeadCommit, String defaultBranchName, ILogger logger) {
		this.branchByCommitFromGitInfoIndex = branchByCommitFromGitInfoIndex;
		this.nodesByName = nodesByName;
		this.defaultBranchName = defaultBranchName;
		this.logger = logger;
		// The order of strategies is their priority: selectBranchName takes the first valid
		// recommendation unless the default branch was recommended.
		this.branchRecommendationStrategies.add(new GitInfoIndexBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies.add(new GitBranchPointerBasedRecommendationStrategy(this, branchesWithHeadCommit));
		this.branchRecommendationStrategies.add(new MergeMessageBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies.add(new SingleSuccessorBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies.add(new LongestSuccessorBranchBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies.add(new ParentLookaheadBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies.add(new SuccessorMergeMessageBasedRecommendationStrategy(this));
	}

	private void addToNodetoBranchLookups(CommitGraphNode node, String branchName) {
		latestNodeByBranch.put(branchName, node.getName());
		numberOfNodesOnBranch.inc(branchName);
	}

	/** Derives branch names for commits left without branch name. */
	@Override
	public void setBranchLabelsForCommits() {
		// Each node is checked against the labels of its successors and against the branch's
		// latest node, which must be one of its successors. The walk must therefore reach
		// successors before their parents, which is why the topological order is reversed.
		List<CommitGraphNode> sortedNodes = CollectionUtils
				.reverse(CommitGraphNode.topSort(nodesByName.values(), logger));

		for (CommitGraphNode node : sortedNodes) {
			tryToSetLabelForNode(node);
		}
	}

	/**
	 * Tries to set a branch name for a node. The branch name may only stay empty if
	 * even the used branch name strategies could not derive a label.
	 */
	private void tryToSetLabelForNode(CommitGraphNode node) {
		// Labels that were already set are still registered, so that later parents are validated
		// against them.
		if (node.hasBranchNameSet()) {
			addToNodetoBranchLookups(node, node.getBranchName());
			return;
		}

		List<Optional<String>> recommendedBranchNames = new ArrayList<>();

		for (IBranchRecommendationStrategy strategy : branchRecommendationStrategies) {
			if (strategy.canBeUsed(node)) {
				Optional<String> recommendBranchName = strategy.recommendBranchName(node);
				String strategyName = strategy.getClass().getSimpleName();
				logger.debug(strategyName + " recommended " + recommendBranchName);

				recommendedBranchNames.add(validateBranchLabel(node, recommendBranchName, strategyName));
			}
		}

		String branchName = selectBranchName(recommendedBranchNames);

		// Drops any label stored for this commit by an earlier run, so it is not carried forward.
		if (branchName == null) {
			branchByCommitFromGitInfoIndex.remove(node.getName());
		} else {
			setBranchForNode(node, branchName);
		}
	}

	/**
	 * Checks the recommended branch names. If the list contains the default branch
	 * always choose this one. Otherwise take one of the others. If none exist take null.
	 */
	private String selectBranchName(List<Optional<String>> recommendedBranchNames) {
		List<String> validBranchNames = CollectionUtils.filterAndMap(
				recommendedBranchNames,
				Optional::isPresent,
				Optional::get);

		// The default branch wins even if a later strategy proposed it.
		if (validBranchNames.contains(defaultBranchName)) {
			return defaultBranchName;
		}

		if (validBranchNames.size() > 0) {
			return validBranchNames.get(0);
		}

		return null;
	}

	private boolean canAssignBranchName(CommitGraphNode node, String branchName) {
		if (!numberOfNodesOnBranch.contains(branchName)) {
			return true;
		}

		// The branch already exists, so the node may only join it by continuing a successor that
		// is already on it.
		List<CommitGraphNode> successorsWithSameBranch = CollectionUtils.filter(node.getSuccessors(), successor -> branchName.equals(successor.getBranchName()));

		if (successorsWithSameBranch.isEmpty()) {
			return false;
		}

		// Don't assign the branch name if the successorsWithSameBranch has a parent on the same branch
		return !successorsWithSameBranch.stream()
				.flatMap(successor -> successor.getParents().stream())
				.anyMatch(parent -> !parent.equals(node) && branchName.equals(parent.getBranchName()));
	}

	private Optional<String> validateBranchLabel(CommitGraphNode node, Optional<String> recommendedBranch, String strategyName) {
		if (!recommendedBranch.isPresent()) {
			return Optional.empty();
		}
		String branchName = recommendedBranch.get();

		// A branch that already has a latest node may only grow to a direct parent of that node.
		// Otherwise the branch would be split into two disconnected stretches, which is the
		// "triangle" reported here.
		if (latestNodeByBranch.containsKey(branchName)) {
			String lastNodeOnBranch = latestNodeByBranch.get(branchName);
			if (!CollectionUtils.anyMatch(node.getSuccessors(), successor -> successor.getName()
					.equals(lastNodeOnBranch))) {
				logInvalidBranch(strategyName, branchName, "Node " + node.getName() + " with branch name '" + branchName + "' would cause a triangle.");
				return Optional.empty();
			}

		}

		// The successor's name replaces the recommendation and is returned without the triangle
		// check above or the canAssignBranchName check below.
		if (invalidBranchSwitch(node, branchName)) {
			String successorBranchName = node.getSuccessors().get(0).getBranchName();
			logInvalidBranch(strategyName, branchName, "Node " + node.getName() + " only has one successor, but a different branch name '" + branchName + "'. Using successors branch name: '" + successorBranchName + "'");
			return Optional.ofNullable(successorBranchName);
		}

		if (!canAssignBranchName(node, branchName)) {
			logInvalidBranch(strategyName, branchName, "Adding to existing branch, setting to null:" + node + " Branch: " + branchName + "]");
			return Optional.empty();
		}

		return recommendedBranch;
	}

	private void logInvalidBranch(String strategyName, String branchName, String message) {
		logger.debug(strategyName + " recommended " + branchName + ", but this branch is not applicable: " + message);
	}

	/** Sets the branch name for the node, unless this would create a triangle. */
	private void setBranchForNode(CommitGraphNode node, String branchName) {
		if (branchName == null) {
			CCSMAssert.fail("branchName must always be set and may not be null. Call unsetBranch directly!");
			return;
		}
		// Only a node with several successors on the same branch can join two lines of that
		// branch. This is accepted only if those successors already reach each other through the
		// branch's own ancestry.
		if (node.getSuccessors().size() > 1) {

			List<CommitGraphNode> successorsWithSameBranch = CollectionUtils.filter(node.getSuccessors(), successor -> branchName.equals(successor.getBranchName()));

			if (successorsWithSameBranch.size() > 1) {
				if (!areConnected(successorsWithSameBranch, node, branchName)) {
					logger.error("Problem! Found a triangle when setting branch " + branchName + " on " + node);
					return;
				}
			}
		}
		// Stored for later runs as well as in the per-run lookups and on the node itself.
		branchByCommitFromGitInfoIndex.put(node.getName(), branchName);
		addToNodetoBranchLookups(node, branchName);
		node.setBranchName(branchName);
	}

	/**
	 * The given branch would have only one commit on branch, but a branch switch
	 * happened. This is only valid when the branch switches to the default branch.
	 * In case of non merge commits, this is not allowed on the non Merge commit.
	 */
	private boolean invalidBranchSwitch(CommitGraphNode node, String branchName) {
		if (node.getSuccessors().size() != 1) {
			// Not a single successor, this is ok.
			return false;
		}

		CommitGraphNode successor = node.getSuccessors().get(0);
		// A switch is accepted when the successor is a merge, keeps the same name, is unlabelled,
		// or the recommendation is the default branch.
		return !successor.isMerge()
				&& !branchName.equals(successor.getBranchName())
				&& !branchName.equals(defaultBranchName)
				&& successor.hasBranchNameSet();
	}

	/**
	 * Given a list of nodes, checks if one of them reaches another one of them by
	 * following parents on the same branch (not passing through the given
	 * parentNode).
	 *
	 * This implementation is iterative and walks the ancestors breadth first.
	 */
	private static boolean areConnected(List<CommitGraphNode> successorsWithSameBranch, CommitGraphNode parentNode,
			String branchName) {
		// Each successor serves as the starting point in turn, so the cost is the number of
		// successors times the ancestors walked. There is no visited set, so a node reachable on
		// several paths is queued once per path. The timestamp cutoff below bounds the walk.
		for (int i = 0; i < successorsWithSameBranch.size(); i++) {
			CommitGraphNode origin = successorsWithSameBranch.get(i);
			HashSet<CommitGraphNode> others = new HashSet<>(successorsWithSameBranch);
			others.remove(origin);
			Deque<CommitGraphNode> nodesToProcess = new ArrayDeque<>();

			nodesToProcess.addAll(CollectionUtils.filter(origin.getParents(), node -> branchName.equals(node.getBranchName())));

			while (!nodesToProcess.isEmpty()) {
				CommitGraphNode current = nodesToProcess.removeFirst();

				// Paths through the node being labelled must not count as a connection, since it
				// is the parent that would join them.
				if (current.equals(parentNode)) {
					continue;
				}

				if (others.contains(current)) {
					return true;
				}

				if (current.getCommitTimestamp() < parentNode.getCommitTimestamp()) {
					// No need to check nodes from older branches, 
					// they must come from this node, but we ruled out this direction already, 
					// otherwise we would have ended in one of "others"
					continue;
				}

				nodesToProcess.addAll(CollectionUtils.filter(current.getParents(), node -> branchName.equals(node.getBranchName())));
			}
		}
		return false;
	}

	/**
	 * Some projects label all branches with the origin/ prefix. For them we need to
	 * use the branch names without the origin/ prefix. Meanwhile, projects containing
	 * top level branch names starting with "origin" or "upstream" should keep the branch names.
	 *
	 * This function first looks up the name as given. If this is not found, it
	 * tries the name with the remotes/origin/ prefix removed or added. If still
	 * nothing is found, it removes an origin/ or upstream/ prefix and performs the
	 * lookup again. Otherwise the name is returned unchanged.
	 */
	String lookupBranchName(String potentialBranchName) {
		if (numberOfNodesOnBranch.contains(potentialBranchName)) {
			return potentialBranchName;
		}

		if (potentialBranchName.startsWith(REMOTES_ORIGIN_PREFIX)) {
			String branchNameWithOutPrefix = StringUtils.stripPrefix(potentialBranchName, REMOTES_ORIGIN_PREFIX);
			if (numberOfNodesOnBranch.contains(branchNameWithOutPrefix)) {
				return branchNameWithOutPrefix;
			}
		} else {
			// String dose not start with remotes/origin, but we might still want to search for it.
			String branchNameWithPrefix = REMOTES_ORIGIN_PREFIX + potentialBranchName;
			if (numberOfNodesOnBranch.contains(branchNameWithPrefix)) {
				return branchNameWithPrefix;
			}
		}

		// The prefix is stripped and the full lookup is repeated, so "origin/feature" tries
		// "origin/feature", then "remotes/origin/origin/feature", then "feature" and
		// "remotes/origin/feature". Each recursion shortens the name, so it ends.
		if (potentialBranchName.startsWith(ORIGIN_PREFIX)) {
			String branchNameWithOutOrigin = StringUtils.stripPrefix(potentialBranchName, ORIGIN_PREFIX);
			return lookupBranchName(branchNameWithOutOrigin);
		}

		if (potentialBranchName.startsWith(UPSTREAM_PREFIX)) {
			String branchNameWithOutOrigin = StringUtils.stripPrefix(potentialBranchName, UPSTREAM_PREFIX);
			return lookupBranchName(branchNameWithOutOrigin);
		}

		// Unknown names are returned unchanged, so callers may start a new branch with them.
		return potentialBranchName;
	}

	/**
	 * Helper class for sorting commits
	 */
	public static class CommitOnBranch implements Comparable<CommitOnBranch> {

		private final Set<String> successors;
		private final String id;

		public CommitOnBranch(CommitGraphNode node) {
			this.id = node.getName();
			// The successor names are copied when the object is built, so later graph changes are
			// not reflected.
			this.successors = new HashSet<>(CollectionUtils.map(node.getSuccessors(), successor -> successor.getName()));
		}

		@Override
		public int compareTo(CommitOnBranch o) {
			// Only direct successor links are considered. Unrelated commits compare as 0 although
			// equals distinguishes them by id.
			if (o.successors.contains(id)) {
				return 1;
			}
			if (successors.contains(o.id)) {
				return -1;
			}

			return 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CommitOnBranch)) {
				return false;
			}

			CommitOnBranch commitOnBranch = (CommitOnBranch) obj;
			return id.equals(commitOnBranch.id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		/**
		 * @return name of this commit
		 */
		public String getId() {
			return id;
		}

		@Override
		public String toString() {
			return "CommitOnBranch [id=" + id + ", successors=" + successors + "]";
		}

	}

}
