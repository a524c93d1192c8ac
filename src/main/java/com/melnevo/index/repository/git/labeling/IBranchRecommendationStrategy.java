package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;

/**
 * Interface for implementing branch labeling strategies. See
 * BranchLabeler for usage. If a strategy can not determine a useful label, or it would cause a branch
 * consistency problem, accepted branch recommendations are ignored and will be reset to {@link Optional#empty()}.
 */
public interface IBranchRecommendationStrategy {

    /**
     * @return true, if the strategy shall be applied to determine the branch label.
     */
    boolean canBeUsed(CommitGraphNode node);

    /**
     * @return the branch label to be associated to the given node. Multiple strategies can recommend
     *         conflicting branch names. The right strategy is selected in {@link BranchLabeler#selectBranchName(java.util.List)}.
     */
    Optional<String> recommendBranchName(CommitGraphNode node);
}
