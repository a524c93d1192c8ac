package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Selects the branch name of the successor that points to the longest branch.
 * If one of the usable successors is on the default branch, the default branch
 * is chosen.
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

    private String getBranchNameBasedOnSuccessorInformation(CommitGraphNode node) {
        // Starts below any real size, so the first successor that passes all filters is taken.
        int longestSuccessorBranchLength = -1;
        String longestSuccessorBranch = null;
        for (CommitGraphNode successor : node.getSuccessors()) {
            String branchName = successor.getBranchName();
            if (branchName == null) {
                continue;
            }

            if (successor.isMerge() && !successor.getFirstParent().equals(node)) {
                // If this successor is a merge commit and we are not its first
                // parent, do not use it for branch label prediction.
                continue;
            }

            if (hasOtherParentWithBranch(successor, node, branchName)) {
                // Another parent of the successor is already on this branch, so skip it.
                continue;
            }

            // The default branch wins at once, but only after the merge and other-parent filters
            // above.
            if (branchName.equals(branchLabeler.defaultBranchName)) {
                // If the default branch name is included as a successor then take it
                longestSuccessorBranch = branchName;
                break;
            }

            // A successor label with no entry in nodesByBranch is skipped.
            List<String> nodesOnBranch = branchLabeler.nodesByBranch.get(branchName);
            if (nodesOnBranch == null) {
                continue;
            }

            // For convenience, we use the size of the successor's branch here
            // as a heuristic to determine which branch should get the current
            // node.
            int successorBranchLength = nodesOnBranch.size();
            // The strict comparison keeps the first branch on a tie. Example: successors on a (3
            // nodes) and b (5 nodes) give b, while a and b with 4 each give whichever came first.
            if (longestSuccessorBranchLength < successorBranchLength) {
                // prefer larger branches if we found multiple branches
                longestSuccessorBranch = branchName;
                longestSuccessorBranchLength = successorBranchLength;
            }
        }

        if (!StringUtils.isEmpty(longestSuccessorBranch)) {
            return longestSuccessorBranch;
        }

        return null;
    }

    private static boolean hasOtherParentWithBranch(CommitGraphNode successor, CommitGraphNode node,
                                                    String branchName) {
        return successor.getParents().stream().anyMatch(
                parent -> !parent.equals(node) && parent.hasBranchNameSet() && parent.getBranchName().equals(branchName));
    }

}
