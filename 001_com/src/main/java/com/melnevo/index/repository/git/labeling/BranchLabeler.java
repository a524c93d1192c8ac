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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Assigns a branch name to each node in the given graph based on GitInfoIndex information and
 * best-effort suggestions for other commits. Locks the already assigned branch names into the
 * graph nodes such that
 * 
 * 1) for each node all assigned branch names on the node and its children are the same
 * 
 * 2) all commits with the same branch label are connected through just this branch label with
 * each other i.e. their triangle closure is basically a line of nodes. A counter example is the
 * case where branch a can reach from x to y to z, but x to z is a merge commit and its other
 * parent has branch b. This invariant is important, so that at most one Branch attachment
 * commit can connect two branch line segments.
 */
public class BranchLabeler implements IBranchLabeler {

	private static final String ORIGIN_PREFIX = "origin/";
	private static final String UPSTREAM_PREFIX = "upstream/";
	private static final String REMOTES_ORIGIN_PREFIX = "remotes/origin/";

	/**
	 * The mapping of commit SHAs to branch names _as given by GitInfoIndex_. Branchnames are
	 * removed from this map, if it is detected, that this branch name is invalid.
	 */
	Map<String, String> branchByCommitFromGitInfoIndex;

	/**
	 * The nodes by name.
	 */
	Map<String, CommitGraphNode> nodesByName;

	/**
	 * The name of the latest node assigned to each branch.
	 */
	Map<String, String> latestNodeByBranch = new HashMap<>();

	/**
	 * Tracks the number of nodes on each branch.
	 */
	CounterSet<String> numberOfNodesOnBranch = new CounterSet<>();

	/**
	 * The configured default branch name (usually master)
	 */
	String defaultBranchName;

	/** The logger */
	private ILogger logger;

	/**
	 * Order matters: selectBranchName takes the first valid recommendation unless one of them is
	 * the default branch, so earlier strategies win ties.
	 */
	private final List<IBranchRecommendationStrategy> branchRecommendationStrategies = new ArrayList<>();

	private final Predicate<String> isBranchIncluded;

	/**
	 * Creates a new graph processor using the given commit -&gt; branch-name map from
	 * GitInfoIndex. Branch names must be in short-form, example master.
	 */
	public BranchLabeler(Map<String, String> branchByCommitFromGitInfoIndex,
			Map<String, CommitGraphNode> nodesByName, PairList<String, String> branchesWithHeadCommit,
			String defaultBranchName, Predicate<String> isBranchIncluded, ILogger logger) {
		this.branchByCommitFromGitInfoIndex = branchByCommitFromGitInfoIndex;
		this.nodesByName = nodesByName;
		this.defaultBranchName = defaultBranchName;
		this.isBranchIncluded = isBranchIncluded;
		this.logger = logger;

		// GitInfoIndex labels come first so they stay in place, unless another strategy recommends
		// the default branch.
		this.branchRecommendationStrategies.add(new GitInfoIndexBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies
				.add(new GitBranchPointerBasedRecommendationStrategy(this, branchesWithHeadCommit));
		this.branchRecommendationStrategies.add(new MergeMessageBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies.add(new SingleSuccessorBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies.add(new LongestSuccessorBranchBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies.add(new ParentLookaheadBasedRecommendationStrategy(this));
		this.branchRecommendationStrategies.add(new SuccessorMergeMessageBasedRecommendationStrategy(this));
	}

	/** Adds the commit and it's branch to node-to-branch lookups */
	private void addToNodetoBranchLookups(CommitGraphNode node, String branchName) {
		latestNodeByBranch.put(branchName, node.getName());
		numberOfNodesOnBranch.inc(branchName);
	}

	/**
	 * Reduces the calculation of branchnames on the graph nodes to a minimum by assuming
	 * non-contradicting branch assumptions from GitInfoIndex and using heuristic information about a
	 * commit to recommend a branch name for a given commit It also assumes, that commits from
	 * GitInfoIndex are already lined up and parent has the same branch as child.
	 */
	@Override
	public void setBranchLabelsForCommits() {
		// Strategies read the labels of successors, so each node's successors must be visited
		// before the node itself; the reversed order provides this.
		List<CommitGraphNode> sortedNodes = CollectionUtils.reverse(CommitGraphNode.topSort(nodesByName.values(), logger));
		for (CommitGraphNode node : sortedNodes) {
			tryToSetLabelForNode(node);
		}
	}

	/**
	 * Tries to find a label for the given node. See {@link #branchRecommendationStrategies} for
	 * implemented strategies
	 */
	private void tryToSetLabelForNode(CommitGraphNode node) {
		// Pre-labeled nodes run no strategies, but they still count towards the branch length and
		// become the branch's latest node.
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
				// Each recommendation is checked on its own; a rejected one stays in the list as
				// empty and is filtered out later.
				recommendedBranchNames.add(validateBranchLabel(node, recommendBranchName, strategyName));
			}
		}

		String branchName = selectBranchName(recommendedBranchNames);

		/* Ensure that every node in the graph state is consistent with the underlying branchName map */
		if (branchName == null) {
			// A GitInfoIndex label that failed validation is dropped here, so the persisted map
			// never holds a label the node does not carry.
			branchByCommitFromGitInfoIndex.remove(node.getName());
		} else {
			setBranchForNode(node, branchName);
		}
	}

	/**
	 * Selects a branch name from the list of recommended names. This is just the first, preferring
	 * the default branch.
	 */
	private String selectBranchName(List<Optional<String>> recommendedBranchNames) {
		// Exclusion is applied after validation, so an excluded branch is never chosen even if it
		// was the only valid recommendation.
		List<String> validBranchNames = recommendedBranchNames.stream()
				.filter(Optional::isPresent)
				.map(Optional::get)
				.filter(isBranchIncluded).collect(Collectors.toList());

		if (validBranchNames.contains(defaultBranchName)) {
			// prefer master, otherwise each usage of prepending merge commits into a branch will
			// assimilate under prepended branch.
			return defaultBranchName;
		}

		if (validBranchNames.size() > 0) {
			return validBranchNames.get(0);
		}

		return null;
	}

	/**
	 * Checks whether the given branch name can be assigned to the node without contradicting
	 * the already assigned branch labels.
	 */
	private boolean canAssignBranchName(CommitGraphNode node, String branchName) {

		/** Is branch unknown */
		if (!numberOfNodesOnBranch.contains(branchName)) {
			// The first node seen for a branch may always start it.
			return true;
		}

		/** Branch is known, so a successor must carry it */
		List<CommitGraphNode> successorsWithSameBranch = CollectionUtils.filter(node.getSuccessors(),
				successor -> branchName.equals(successor.getBranchName()));
		// An already known branch may only grow through a direct successor that carries it;
		// otherwise the branch would split into two unconnected segments.
		if (successorsWithSameBranch.isEmpty()) {
			return false;
		}

		/**
		 * We found a sibling with the same branch label that's also connected through a
		 * different node using the same branch label.
		 */
		return !successorsWithSameBranch.stream()
				.flatMap(successor -> successor.getParents().stream())
				.anyMatch(parent -> !parent.equals(node) && branchName.equals(parent.getBranchName()));
	}

	/**
	 * Validates the commit based on whether the commit branch recommendation and the GitInfoBranchLabels
	 * play well together and if the commit would yield to a triangle, if set. If problems occur, it
	 * logs the occurrence of the problems and behaves as if no branch was provided to the original
	 * commit.
	 */
	private Optional<String> validateBranchLabel(CommitGraphNode node,
			Optional<String> recommendedBranch, String strategyName) {

		if (!recommendedBranch.isPresent()) {
			return Optional.empty();
		}

		String branchName = recommendedBranch.get();

		/* Branch would cause a triangle */
		if (latestNodeByBranch.containsKey(branchName)) {
			// Nodes are labeled children first, so a branch grows backwards one parent at a time.
			// Its latest node must be a direct successor of this node, or the branch would skip
			// over nodes and close a triangle.
			String lastNodeOnBranch = latestNodeByBranch.get(branchName);
			if (!CollectionUtils.anyMatch(node.getSuccessors(),
					successor -> successor.getName().equals(lastNodeOnBranch))) {
				logInvalidBranch(strategyName, branchName,
						"Node " + node.getName() + " with branch name '" + branchName + "' would cause a triangle.");
				return Optional.empty();
			}
		}

		// A single non-merge successor that already has a label keeps its label on this node. The
		// recommended name is replaced and is not validated again; only the default branch may
		// differ.
		if (invalidBranchSwitch(node, branchName)) {
			String successorBranchName = node.getSuccessors().get(0).getBranchName();
			logInvalidBranch(strategyName, branchName, "Node " + node.getName()
					+ " only has one successor, but a different branch name '"
					+ branchName + "'. Using successors branch name: '" + successorBranchName + "'");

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

	/**
	 * Adds the branch information to the node in the graph as well as to the original branch map, if
	 * no safe-mode leads to a abortion. Extends internal lookups of latest nodes and branch
	 * node-count.
	 */
	private void setBranchForNode(CommitGraphNode node, String branchName) {

		if (branchName == null) {
			CCSMAssert.fail("branchName must always be set and may not be null. Call unsetBranch directly!");
			return;
		}

		/* SAFEMODE sibling check */
		if (node.getSuccessors().size() > 1) {
			// If two or more successors already carry this branch, they must be linked through
			// that branch's own nodes. Otherwise this node would join them into a triangle, so it
			// stays unlabeled.
			List<CommitGraphNode> successorsWithSameBranch = CollectionUtils.filter(node.getSuccessors(),
					successor -> branchName.equals(successor.getBranchName()));

			if (successorsWithSameBranch.size() > 1
					&& !areConnected(successorsWithSameBranch, node, branchName)) {
				logger.error("Problem! Found a triangle when setting branch " + branchName + " on " + node);
				return;
			}
		}

		/** Add found information to branchByCommits to be persisted */
		branchByCommitFromGitInfoIndex.put(node.getName(), branchName);
		// The persisted map, the lookups and the node are updated together, so all three agree on
		// the label.
		addToNodetoBranchLookups(node, branchName);
		node.setBranchName(branchName);
	}

	/**
	 * Validates correctness of including a branch switch. Returns true if working directly on the
	 * same node would create problems with given branchname or constraints
	 */
	private boolean invalidBranchSwitch(CommitGraphNode node, String branchName) {
		// Only a node with exactly one successor can be forced onto that successor's branch.
		if (node.getSuccessors().size() != 1) {
			return false;
		}
		CommitGraphNode successor = node.getSuccessors().get(0);
		// A merge successor may carry a different branch, for example the branch it was merged
		// into.
		return !successor.isMerge() &&
				!branchName.equals(successor.getBranchName())
				&& !branchName.equals(defaultBranchName)
				&& successor.hasBranchNameSet();
	}

	/**
	 * Checks that any two pair of successors can be reached by using only their own branch and never
	 * by using the suggested branchName
	 *
	 * @param successorsWithSameBranch -- All successors on the same branch
	 * @param parentNode               -- The given node, that is a parent of all successors (not necessarily
	 *                                 the latest parent of each successor)
	 */
	private static boolean areConnected(List<CommitGraphNode> successorsWithSameBranch, CommitGraphNode parentNode, String branchName) {

		// A breadth-first search runs from each successor through its same-branch parents;
		// reaching any other successor proves they are linked. With n successors there are n
		// searches.
		for (int i = 0; i < successorsWithSameBranch.size(); i++) {
			CommitGraphNode origin = successorsWithSameBranch.get(i);
			HashSet<CommitGraphNode> others = new HashSet<>(successorsWithSameBranch);
			others.remove(origin);

			Deque<CommitGraphNode> nodesToProcess = new ArrayDeque<>();
			nodesToProcess.addAll(CollectionUtils.filter(origin.getParents(),
					node -> branchName.equals(node.getBranchName())));

			while (!nodesToProcess.isEmpty()) {

				CommitGraphNode current = nodesToProcess.removeFirst();

				if (current.equals(parentNode)) {
					/** This parent should be on the same branch, but chances are high that some
					 * commits are on the same branch _after_ this one. But those would not be
					 * relevant for our check, which finds a circle only earlier in the history.
					 * We just don't need to traverse towards older parents any further.
					 */
					continue;
				}

				if (others.contains(current)) {
					/** We found a path in the triangle closure, which leads to one of the
					 *  other successors on the branch.
					 */
					return true;
				}

				if (current.getCommitTimestamp() < parentNode.getCommitTimestamp()) {
					/** This commit's children should be found sooner, so we need to stop the
					 *  search here.
					 */
					continue;
				}

				/** Add parents of this parent to the search*/
				nodesToProcess.addAll(CollectionUtils.filter(current.getParents(),
						node -> branchName.equals(node.getBranchName())));
			}
		}
		return false;
	}

	/**
	 * @return branch name of given candidate, with or without prefixes to match a branch name from
	 *         repository
	 */
	String lookupBranchName(String potentialBranchName) {

		// Example: with only "remotes/origin/foo" known, "upstream/foo" is first tried as
		// "remotes/origin/upstream/foo", then stripped to "foo", and the recursive call returns
		// "remotes/origin/foo".
		if (numberOfNodesOnBranch.contains(potentialBranchName)) {
			return potentialBranchName;
		}

		// swap remotes/origin prefix
		if (potentialBranchName.startsWith(REMOTES_ORIGIN_PREFIX)) {
			String branchNameWithOutPrefix = StringUtils.stripPrefix(potentialBranchName, REMOTES_ORIGIN_PREFIX);
			if (numberOfNodesOnBranch.contains(branchNameWithOutPrefix)) {
				return branchNameWithOutPrefix;
			}
		} else {
			String branchNameWithPrefix = REMOTES_ORIGIN_PREFIX + potentialBranchName;
			if (numberOfNodesOnBranch.contains(branchNameWithPrefix)) {
				return branchNameWithPrefix;
			}
		}

		// remove eventual origin prefix
		if (potentialBranchName.startsWith(ORIGIN_PREFIX)) {
			String branchNameWithOutOrigin = StringUtils.stripPrefix(potentialBranchName, ORIGIN_PREFIX);
			return lookupBranchName(branchNameWithOutOrigin);
		}

		// remove eventual upstream prefix
		if (potentialBranchName.startsWith(UPSTREAM_PREFIX)) {
			String branchNameWithOutOrigin = StringUtils.stripPrefix(potentialBranchName, UPSTREAM_PREFIX);
			return lookupBranchName(branchNameWithOutOrigin);
		}

		// An unknown name is returned unchanged, so a recommendation may start a new branch.
		return potentialBranchName;
	}

	/**
	 * Helper class to simplify sorting of list of commits to start with constraint of having children in
	 * the list in front of this node. Multiple nodes with no ordering-relation are ordered
	 * arbitrarily.
	 */
	public static class CommitOnBranch implements Comparable<CommitOnBranch> {

		private final Set<String> successors;
		private final String id;

		/**
		 * Simple node representation of a commit wont reference any parents and only be initialized with
		 * successors.
		 */
		public CommitOnBranch(CommitGraphNode node) {
			this.id = node.getName();
			// Successor names are copied at construction, so later changes to the graph are not
			// reflected.
			this.successors = new HashSet<>(CollectionUtils.map(node.getSuccessors(), CommitGraphNode::getName));
		}

		@Override
		public int compareTo(CommitOnBranch o) {
			// Only direct successor links are compared. A node that is a child of o compares
			// greater; all unrelated pairs compare as 0.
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
			// Equality uses only the id, which matches hashCode.
			return this.id.equals(commitOnBranch.id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		/** @return the id of this node */
		public String getId() {
			return id;
		}

		@Override
		public String toString() {
			return "CommitOnBranch [id=" + id + ", successors=" + successors + "]";
		}

	}
}
