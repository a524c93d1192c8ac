package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.ArrayList;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Try to find best-effort branch label recommendation if none is set on the repository or the
 * incremental update file.
 */
public class ParentLookaheadBasedRecommendationStrategy extends BranchRecommendationStrategyBase {

    /**
     * Maximum number of parents inspected when looking for a branch name.
     */
    private static final int MAXIMUM_MERGE_SEARCH_LOOKAHEAD = 20;

    public ParentLookaheadBasedRecommendationStrategy(BranchLabeler branchLabeler) {
        super(branchLabeler);
    }

    @Override
    public boolean canBeUsed(CommitGraphNode node) {
        // Merges and root commits are excluded; only a commit with exactly one parent looks ahead.
        return node.getParents().size() == 1; // is no merge/no junction
    }

    @Override
    public Optional<String> recommendBranchName(CommitGraphNode node) {
        return Optional.ofNullable(retrieveBranchNameBasedOnParentLookAhead(node));
    }

    /**
     * Retrieves the branch information in the parents of the given commit, but aborts, if encountering
     * a commit with successors, as this would create conflicting branch-info. Avoid using a commit's
     * own branch for any parent.
     */
    private String retrieveBranchNameBasedOnParentLookAhead(CommitGraphNode node) {

    /* Number of previous commits, that the algorithm looks back in hope to find a branch name for
     * the passed node. This straight forward algorithm assumes the occurrence of a branch label in a
     * parent best-effort indicates it is generated from this branch or related to it.
     */
        CommitGraphNode currentNode = node.getFirstParent();
        ArrayList<CommitGraphNode> nodesToCheckForConflicts = new ArrayList<>(MAXIMUM_MERGE_SEARCH_LOOKAHEAD);

        // At most 20 first-parent steps. If no label is found by then, the result is null.
        for (int i = 0; i < MAXIMUM_MERGE_SEARCH_LOOKAHEAD; i++) {

            if (currentNode == null) {
                return null;
            }

            /* Make sure parent branch assumption is valid */
            if (currentNode.getSuccessors().size() > 1) {
                // Fork points are collected so that a branch already used by another child of a
                // fork is rejected.
                nodesToCheckForConflicts.add(currentNode);
            }

            /* Try to parse merge message, most often containing the branch name */
            if (currentNode.getParents().size() > 1) {
                // The search ends at the first merge, even when its message yields no name; in
                // that case the result is null.
                String branchName = MergeMessageBasedRecommendationStrategy.tryToGetBranchNameFromMergeMessage(currentNode,
                        branchLabeler);
                return branchNameIfValidElseNull(node, branchName, nodesToCheckForConflicts);
            }

            /* Found an explicit branch label */
            if (!StringUtils.isEmpty(currentNode.getBranchName())) {
                return branchNameIfValidElseNull(node, currentNode.getBranchName(), nodesToCheckForConflicts);
            }

            // Only first parents are followed; second parents of merges are never visited.
            currentNode = currentNode.getFirstParent();
        }

        return null;
    }

    /**
     * Checks if any of the successors has the same branch label as the potential branch, which would
     * break the invariance of no triangle.
     */
    private static String branchNameIfValidElseNull(CommitGraphNode node, String branchName, ArrayList<CommitGraphNode> nodesToCheckForConflicts) {
        for (CommitGraphNode commitGraphNode : nodesToCheckForConflicts) {
            if (CollectionUtils.anyMatch(commitGraphNode.getSuccessors(),
                    successor -> successor != node && successor.getBranchName() != null
                            && successor.getBranchName().equals(branchName))) {
                return null;
            }
        }
        return branchName;
    }

}
