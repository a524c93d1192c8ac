package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This strategy considers all known branch heads and tries to use theses for
 * best-effort suggestions. Those will only be applied, if the node isn't already labeled by
 * the incremental gitInfoIndex labels, unless the head belongs to the default branch.
 */
public class GitBranchPointerBasedRecommendationStrategy extends BranchRecommendationStrategyBase {

    /**
     * Maps each branch head commit to its branch name.
     */
    private final Map<String, String> headCommitToBranchName = new HashMap<>();

    public GitBranchPointerBasedRecommendationStrategy(BranchLabeler branchLabeler, PairList<String, String> branchesWithHeadCommit) {
        super(branchLabeler);

        for (Pair<String, String> pair : branchesWithHeadCommit) {
            // Pairs are (branch name, head commit). If several branches share one head commit, the
            // last pair wins.
            this.headCommitToBranchName.put(pair.getSecond(), pair.getFirst());
        }
    }

    @Override
    public boolean canBeUsed(CommitGraphNode node) {
        return true;
    }

    @Override
    public Optional<String> recommendBranchName(CommitGraphNode node) {

		/* keep default branch name, even if branch-label-map hints different*/
        if (branchLabeler.branchByCommitFromGitInfoIndex.containsKey(node.getName())
                && !branchLabeler.defaultBranchName
                .equals(headCommitToBranchName.get(node.getName()))) {
            // A commit already labeled by GitInfoIndex gets no pointer recommendation, except from
            // a default-branch head, which then wins in selectBranchName.
            return Optional.empty();
        }

        // Commits that are not a branch head yield empty.
        return Optional.ofNullable(headCommitToBranchName.get(node.getName()));
    }

}
