/*
 * Recommends, for a commit whose only successor is an already labeled non-merge commit, that
 * successor's branch, extending the branch line toward older commits.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;

/**
 * Recommends the branch of the single, non-merge successor of a commit.
 */
public class SingleSuccessorBasedRecommendationStrategy extends BranchRecommendationStrategyBase {

    public SingleSuccessorBasedRecommendationStrategy(BranchLabeler branchLabeler) {
        super(branchLabeler);
    }

    @Override
    public boolean canBeUsed(CommitGraphNode node) {
        // These checks guarantee one labeled successor, so recommendBranchName can read get(0) and
        // use Optional.of without a null check.
        return node.getSuccessors().size() == 1
                && !node.getSuccessors().get(0).isMerge()
                && node.getSuccessors().get(0).hasBranchNameSet();
    }

    @Override
    public Optional<String> recommendBranchName(CommitGraphNode node) {
        return Optional.of(node.getSuccessors().get(0).getBranchName());
    }

}
