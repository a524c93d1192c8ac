/*
 * For a commit that already has an entry in branchNamesByCommitName, the map filled from the Git
 * info index before labeling, this strategy recommends exactly the branch name stored there.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;

public class GitInfoIndexBasedRecommendationStrategy extends BranchRecommendationStrategyBase {

    public GitInfoIndexBasedRecommendationStrategy(BranchLabeler branchLabeler) {
        super(branchLabeler);
    }

    @Override
    public boolean canBeUsed(CommitGraphNode node) {
        return branchLabeler.branchNamesByCommitName.containsKey(node.getName());
    }

    @Override
    public Optional<String> recommendBranchName(CommitGraphNode node) {
        // BranchLabeler calls this only after canBeUsed returned true for the same node, so the
        // key is present here.
        return Optional.of(branchLabeler.branchNamesByCommitName.get(node.getName()));
    }

}
