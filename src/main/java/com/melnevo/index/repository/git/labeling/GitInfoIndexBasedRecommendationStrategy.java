package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;

/**
 * The lookup of branch names for a given commit, as calculated in {@link BranchLabeler}
 * and already collected from SCM, will all be preserved
 */
public class GitInfoIndexBasedRecommendationStrategy extends BranchRecommendationStrategyBase {

    public GitInfoIndexBasedRecommendationStrategy(BranchLabeler branchLabeler) {
        super(branchLabeler);
    }

    /**
     * Assumes that the existing branch labels from git info index will also be contained in the
     * final branch labels.
     */
    @Override
    public boolean canBeUsed(CommitGraphNode node) {
        // The map also gains entries for nodes labeled earlier in this run, but each node is
        // visited only once.
        return branchLabeler.branchByCommitFromGitInfoIndex
                .containsKey(node.getName());
    }

    /**
     * Only uses the existing branch label, without checks, which may cause a triangle or similar
     * problems. The given branch lable must not cause any crash with previous heuristics either.
     */
    @Override
    public Optional<String> recommendBranchName(CommitGraphNode node) {
        // Optional.of throws if the map holds null for this commit. The label is still checked by
        // validateBranchLabel.
        return Optional.of(branchLabeler.branchByCommitFromGitInfoIndex
                .get(node.getName()));
    }

}
