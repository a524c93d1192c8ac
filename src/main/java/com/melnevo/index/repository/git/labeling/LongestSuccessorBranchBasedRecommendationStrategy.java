package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A commit can have multiple successors. Deciding which branch name is used, based on the branch
 * with most num nodes reachable from current node.
 */
public class LongestSuccessorBranchBasedRecommendationStrategy extends BranchRecommendationStrategyBase {

    public LongestSuccessorBranchBasedRecommendationStrategy(BranchLabeler branchLabeler) {
        super(branchLabeler);
    }

    @Override
    public boolean canBeUsed(CommitGraphNode node) {
        return !node.getSuccessors().isEmpty();
    }

    @Override
    public Optional<String> recommendBranchName(CommitGraphNode node) {
        return Optional.ofNullable(getBranchNameBasedOnSuccessorInformation(node));
    }

    /**
     * This node needs to be the original parent on a successor to work safely.
     * Otherwise the commit could include events from its
     * successors branch and introduces Branch events into the triangle closure of the commits of that
     * corresponding branch.
     *
     * @param node
     * @return the successor branch, if any
     */
    private String getBranchNameBasedOnSuccessorInformation(CommitGraphNode node) {

        // Starting at -1 makes the first eligible successor win even when its branch count is 0.
        int longestSuccessorBranchLength = -1;
        String longestSuccessorBranch = null;

        for (CommitGraphNode successor : node.getSuccessors()) {

            String branchName = successor.getBranchName();
            // Only successors whose branch this node can extend are counted. A merge where this
            // node is not the first parent is skipped, and so is a successor whose branch already
            // continues through another parent.
            if (branchName == null ||
                    /** Inspected commit shall be the first parent can't have a different branch */
                    successor.isMerge() && !successor.getFirstParent().equals(node) ||
                    /** If this node has another parent on the same branch, we need to check if we
                     * can safely fork that parent, wihout leading to problems*/
                    hasOtherParentWithBranch(successor, node, branchName)) {
                continue;
            }

            // The default branch wins at once, whatever the other branches' lengths.
            if (branchName.equals(branchLabeler.defaultBranchName)) {
                longestSuccessorBranch = branchName;
                break;
            }

            int successorBranchLength = branchLabeler.numberOfNodesOnBranch.getValue(branchName);
            // The comparison is strict, so on equal counts the earlier successor is kept.
            if (longestSuccessorBranchLength < successorBranchLength) {
                longestSuccessorBranch = branchName;
                longestSuccessorBranchLength = successorBranchLength;
            }
        }

        // A null or empty result means no successor qualified.
        if (!StringUtils.isEmpty(longestSuccessorBranch)) {
            return longestSuccessorBranch;
        }

        return null;
    }

    private static boolean hasOtherParentWithBranch(CommitGraphNode successor, CommitGraphNode node, String branchName) {
        return successor.getParents().stream()
                .anyMatch(parent ->
                        !parent.equals(node) && parent.hasBranchNameSet()
                                && parent.getBranchName().equals(branchName));
    }

}
