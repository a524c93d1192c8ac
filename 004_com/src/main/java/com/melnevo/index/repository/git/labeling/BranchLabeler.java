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

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Tries to recommend a branch name to a commit node based on strategies.
 * 
 * The strategies are implemented in {@link IBranchRecommendationStrategy}. They
 * provide capabilities to determine for a commit if it can be used and to
 * recommend a branch name for the commit.
 * 
 * Following this a number of strategies will be used, and each recommendation
 * is validated before one of the valid recommendations is applied. The
 * algorithm ensures that each commit should only be assigned to a single
 * branch unless the strategy is used directly on the Git info index.
 * 
 * We also follow the principle that a merge commit can be labelled with the
 * branch name to which it was merged (i.e. on the first parent). Likewise, this
 * branch name should also be used for the commits that have been merged to it
 * (added by
 * {@link SuccessorMergeMessageBasedRecommendationStrategy#recommendBranchName}).
 * 
 */
public class BranchLabeler implements IBranchLabeler {

	/**
	 * Map with branch names keyed with commit name (hash code). Contains commits
	 * read from Git info index before branch labeling.
	 */
	Map<String, String> branchNamesByCommitName;

	/**
	 * This map contains as keys the branch names and as values the names of
	 * nodes labelled with the branch name.
	 */
	Map<String, List<String>> nodesByBranch = new HashMap<>();

	/** This map contains the mapping of commit names (hash codes) to nodes. */
	Map<String, CommitGraphNode> nodesByName;

	/**
	 * The default branch name (ex.: master)
	 */
	String defaultBranchName;

	private ILogger logger;

	/**
	 * The strategies that are enabled in this branch labeler.
	 */
	private final List<IBranchRecommendationStrategy> branchRecommendationStrategies = new ArrayList<>();

	/**
	 * Constructor for the branch labeler.
	 * 
	 * Note: The order of strategies is important. Unless the default branch is
	 * recommended, the first valid recommendation is applied, so the strategies
	 * with the highest success rate should be registered first.
	 */
	public BranchLabeler(Map<String, String> branchNamesByCommitName, Map<String, CommitGraphNode> nodesByName,
			PairList<String, String> branchesWithHeadCommit, String defaultBranchName, ILogger logger) {
		// The maps are kept by reference, not copied. Labels set during the pass are written into
		// branchNamesByCommitName, which the caller and the strategies read.
		this.branchNamesByCommitName = branchNamesByCommitName;
		this.nodesByName = nodesByName;
		this.defaultBranchName = defaultBranchName;
		this.logger = logger;

		// These strategies are highly specific and therefore very reliable.
		// Registered first.
		branchRecommendationStrategies.add(new GitInfoIndexBasedRecommendationStrategy(this));
		branchRecommendationStrategies
				.add(new GitBranchPointerBasedRecommendationStrategy(this, branchesWithHeadCommit));
		branchRecommendationStrategies.add(new MergeMessageBasedRecommendationStrategy(this));

		// The following strategies are highly relying on the respectively set
		// branch names.
		branchRecommendationStrategies.add(new SingleSuccessorBasedRecommendationStrategy(this));
		branchRecommendationStrategies.add(new LongestSuccessorBranchBasedRecommendationStrategy(this));

		// The other strategies are more guessing the correct branch name and
		// should only be used if other options are not available.
		branchRecommendationStrategies.add(new ParentLookaheadBasedRecommendationStrategy(this));
		branchRecommendationStrategies.add(new SuccessorMergeMessageBasedRecommendationStrategy(this));
	}

	/**
	 * Walks the commit graph starting from the root commits and sets a branch
	 * name for as many commits as possible.
	 */
	@Override
	public void setBranchLabelsForCommits() {
		// The reversed order matters because the successor-based strategies and the triangle check
		// in validateBranchLabel read labels already set on a node's successors.
		List<CommitGraphNode> sortedNodes = CollectionUtils
				.reverse(CommitGraphNode.topSort(nodesByName.values(), logger));
		for (CommitGraphNode node : sortedNodes) {
			tryToSetLabelForNode(node);
		}
	}

	/**
	 * Tries to set a branch label for the given commit graph node by gathering
	 * branch recommendations from the used strategies, validating them and
	 * applying the default branch if it is among the valid recommendations, or
	 * else the first valid recommendation.
	 */
	private void tryToSetLabelForNode(CommitGraphNode node) {
		// A node labelled before this point keeps its label, and no strategy is asked again.
		if (node.hasBranchNameSet()) {
			return;
		}

		List<Optional<String>> recommendedBranchNames = new ArrayList<>();
		// Every usable strategy is consulted, even after a hit, because a later default-branch
		// recommendation overrides earlier ones. The list keeps registration order.
		for (IBranchRecommendationStrategy strategy : branchRecommendationStrategies) {
			if (strategy.canBeUsed(node)) {
				Optional<String> recommendBranchName = strategy.recommendBranchName(node);
				String strategyName = strategy.getClass().getSimpleName();
				logger.debug(strategyName + " recommended " + recommendBranchName);
				recommendedBranchNames.add(validateBranchLabel(node, recommendBranchName, strategyName));
			}
		}

		String branchName = selectBranchName(recommendedBranchNames);
		if (branchName == null) {
			// With no valid recommendation the node is removed from both maps and left unlabelled.
			unsetBranch(node);
		} else {
			setBranchForNode(node, branchName);
		}
	}

	/**
	 * Returns the default branch if any strategy validly recommended it, else the first valid
	 * name, else null. Example: [empty, "feature", "master"] with default "master" gives "master",
	 * while [empty, "feature", "bugfix"] gives "feature".
	 */
	private String selectBranchName(List<Optional<String>> recommendedBranchNames) {
		List<String> validBranchNames = CollectionUtils.filterAndMap(recommendedBranchNames, Optional::isPresent,
				Optional::get);

		if (validBranchNames.contains(defaultBranchName)) {
			return defaultBranchName;
		} else if (validBranchNames.size() > 0) {
			return validBranchNames.get(0);
		} else {
			return null;
		}
	}

	/**
	 * An unused branch name is always free. A used one may only be continued from a node that has
	 * a successor carrying it.
	 */
	private boolean canAssignBranchName(CommitGraphNode node, String branchName) {
		return !nodesByBranch.containsKey(branchName)
				|| CollectionUtils.anyMatch(node.getSuccessors(), successor -> branchName.equals(successor.getBranchName()));
	}

	private Optional<String> validateBranchLabel(CommitGraphNode node, Optional<String> recommendedBranch, String strategyName) {
		if (!recommendedBranch.isPresent()) {
			return Optional.empty();
		}

		String branchName = recommendedBranch.get();

		// A used branch may only grow at the node added to it last, so the candidate must be a
		// direct parent of that node. Example: if branch f holds [c3, c2], a node qualifies only
		// when c2 is among its successors.
		if (nodesByBranch.containsKey(branchName)) {
			String lastNodeOnBranch = CollectionUtils.getLast(nodesByBranch.get(branchName));
			if (!CollectionUtils.anyMatch(node.getSuccessors(), successor -> successor.getName().equals(lastNodeOnBranch))) {
				logWarning(strategyName, branchName, "Node " + node.getName() + " with branch name '" + branchName + "' would cause a triangle.");
				return Optional.empty();
			}
		}

		if (invalidBranchSwitch(node, branchName)) {
			String successorBranchName = node.getSuccessors().get(0).getBranchName();
			logWarning(strategyName, branchName,
					"Node " + node.getName() + " only has one successor, but a different branch name '" + branchName + "'. Using successors branch name: '"
							+ successorBranchName + "'");
			// The successor's own name replaces the recommendation and continues its branch. The
			// triangle check above was made for the recommended name, and canAssignBranchName is
			// not applied to this one.
			return Optional.ofNullable(successorBranchName);
		}

		if (!canAssignBranchName(node, branchName)) {
			logWarning(strategyName, branchName, "Adding to existing branch, setting to null:" + node + " Branch: " + branchName + "]");
			return Optional.empty();
		}

		return recommendedBranch;
	}

	private void logWarning(String strategyName, String branchName, String message) {
		logger.warn(strategyName + " recommended " + branchName + ", but this branch is not applicable due to:\n" + message);
	}

	/**
	 * Will set the given branch name on the given node as well as update the
	 * internal data structures.
	 */
	private void setBranchForNode(CommitGraphNode node, String branchName) {

		if (branchName == null) {
			CCSMAssert.fail("branchName must always be set and may not be null. Call unsetBranch directly!");
			return;
		}

		if (node.getSuccessors().size() > 1) {
			/* ensure we cannot create a triangle */
			List<CommitGraphNode> successorsWithSameBranch = CollectionUtils.filter(node.getSuccessors(),
					successor -> branchName.equals(successor.getBranchName()));
			// Two successors on the same branch are only accepted when one reaches the other
			// through same-branch parents. Otherwise the node is left as is, with no change to the
			// maps.
			if (successorsWithSameBranch.size() > 1 && !areConnected(successorsWithSameBranch, node, branchName)) {
				logger.error("Problem! Found a triangle when setting branch " + branchName + " on " + node);
				return;
			}
		}
		// But at the same time a commit with default branch name should not be
		// set to a different branch.
		if (!defaultBranchName.equals(branchName) && defaultBranchName.equals(branchNamesByCommitName.get(node.getName()))) {
			logger.info("Not assigning " + node + " to branch " + branchName + " as it is already assigned to the default branch.");
			return;
		}

		branchNamesByCommitName.put(node.getName(), branchName);

		if (!nodesByBranch.containsKey(branchName)) {
			nodesByBranch.put(branchName, new ArrayList<>());
		}
		// Lists are append-only and ordered by labelling. validateBranchLabel relies on the last
		// entry being the most recently labelled node.
		nodesByBranch.get(branchName).add(node.getName());
		node.setBranchName(branchName);
	}

	/**
	 * Checks if the branch name is different then the successor commit info, if
	 * that is the case then it is a invalid branch switch.
	 *
	 * This invalid branch switch happens when the commit has only one successor
	 * which is not a merge commit. A branch switch should only occur with a
	 * merge commit.
	 */
	private boolean invalidBranchSwitch(CommitGraphNode node, String branchName) {
		if (node.getSuccessors().size() != 1) {
			return false;
		}

		CommitGraphNode successor = node.getSuccessors().get(0);
		// A switch is allowed into a merge commit, onto the default branch, or when the successor
		// has no label yet.
		return !successor.isMerge() && !branchName.equals(successor.getBranchName()) && !branchName.equals(defaultBranchName)
				&& successor.hasBranchNameSet();
	}

	/**
	 * Checks whether one of the successors that have the same branch as the
	 * current node is connected to a different successor via parents on the
	 * same branch.
	 */
	private static boolean areConnected(List<CommitGraphNode> successorsWithSameBranch, CommitGraphNode parentNode,
			String branchName) {
		/* for each successor, search its parents to see if the other successors are connected */
		for (int i = 0; i < successorsWithSameBranch.size(); i++) {
			// Searches backwards from each successor in turn, following only parents on the same
			// branch. Nodes may be queued more than once, since nothing is marked visited.
			CommitGraphNode origin = successorsWithSameBranch.get(i);
			HashSet<CommitGraphNode> others = new HashSet<>(successorsWithSameBranch);
			others.remove(origin);
			Deque<CommitGraphNode> nodesToProcess = new ArrayDeque<>();
			nodesToProcess.addAll(CollectionUtils.filter(origin.getParents(), node -> branchName.equals(node.getBranchName())));
			while (!nodesToProcess.isEmpty()) {
				CommitGraphNode current = nodesToProcess.removeFirst();
				if (current.equals(parentNode)) {
					// Do not walk past the parent node
					continue;
				}
				if (others.contains(current)) {
					return true;
				}
				// The match test above runs first, so a node older than parentNode can still count
				// as connected; only its parents are not explored.
				if (current.getCommitTimestamp() < parentNode.getCommitTimestamp()) {
					continue;
				}
				nodesToProcess.addAll(CollectionUtils.filter(current.getParents(), node -> branchName.equals(node.getBranchName())));
			}
		}
		return false;
	}

	/**
	 * Removes the commit from the nodesByBranch map as well as from the
	 * branchNamesByCommitName and sets the branchName to <code>null</code> in
	 * it.
	 */
	private void unsetBranch(CommitGraphNode node) {
		if (node.getBranchName() != null && nodesByBranch.containsKey(node.getBranchName())) {
			nodesByBranch.get(node.getBranchName()).remove(node.getName());
			// An empty list is dropped so that containsKey treats the branch as unused again.
			if (nodesByBranch.get(node.getBranchName()).isEmpty()) {
				nodesByBranch.remove(node.getBranchName());
			}
		}
		branchNamesByCommitName.remove(node.getName());
		node.setBranchName(null);

	}

	private static final String ORIGIN_PREFIX = "origin/";
	private static final String UPSTREAM_PREFIX = "upstream/";
	private static final String REMOTES_ORIGIN_PREFIX = "remotes/origin/";

	/**
	 * Tries to determine if we have a branch with the given name in our
	 * repository. This is performed by trying to lookup the following names in
	 * the given order: "Branch", "remotes/origin/Branch", "origin/Branch" and
	 * "upstream/Branch".
	 */
	String lookupBranchName(String potentialBranchName) {
		// Examples: "remotes/origin/dev" falls back to "dev", and "origin/dev" recurses on "dev",
		// which also tries "remotes/origin/dev". With no match the input is returned, except that
		// a stripped "origin/" or "upstream/" prefix stays stripped, so "upstream/dev" gives
		// "dev".
		if (nodesByBranch.containsKey(potentialBranchName)) {
			return potentialBranchName;
		}
		if (potentialBranchName.startsWith(REMOTES_ORIGIN_PREFIX)) {
			String branchNameWithOutPrefix = StringUtils.stripPrefix(potentialBranchName, REMOTES_ORIGIN_PREFIX);
			if (nodesByBranch.containsKey(branchNameWithOutPrefix)) {
				return branchNameWithOutPrefix;
			}
		} else {
			String branchNameWithPrefix = REMOTES_ORIGIN_PREFIX + potentialBranchName;
			if (nodesByBranch.containsKey(branchNameWithPrefix)) {
				return branchNameWithPrefix;
			}
		}

		if (potentialBranchName.startsWith(ORIGIN_PREFIX)) {
			String branchNameWithOutOrigin = StringUtils.stripPrefix(potentialBranchName, ORIGIN_PREFIX);
			return lookupBranchName(branchNameWithOutOrigin);
		}

		if (potentialBranchName.startsWith(UPSTREAM_PREFIX)) {
			String branchNameWithOutOrigin = StringUtils.stripPrefix(potentialBranchName, UPSTREAM_PREFIX);
			return lookupBranchName(branchNameWithOutOrigin);
		}

		return potentialBranchName;
	}

}
