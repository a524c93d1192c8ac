package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * If a commit is a HEAD of a branch then it should be labelled with that branch name.
 *
 * This strategy only recommends a name if the commit did not have a commit info in the Git info index before branch
 * labeling, unless the branch pointing at it is the default branch.
 */
public class GitBranchPointerBasedRecommendationStrategy extends BranchRecommendationStrategyBase {

    private final Map<String, String> headCommitToBranchName;

    public GitBranchPointerBasedRecommendationStrategy(BranchLabeler branchLabeler, PairList<String, String> branchesWithHeadCommit) {
        super(branchLabeler);

        this.headCommitToBranchName = new HashMap<>();
        // Pairs are (branch, head commit). When several branches point at one commit, the last
        // pair wins.
        for (Pair<String, String> pair : branchesWithHeadCommit) {
            headCommitToBranchName.put(pair.getSecond(), pair.getFirst());
        }
    }

    @Override
    public boolean canBeUsed(CommitGraphNode node) {
        return true;
    }

    @Override
    public Optional<String> recommendBranchName(CommitGraphNode node) {
        // A commit already in branchNamesByCommitName is only recommended when the branch pointing
        // at it is the default branch. Otherwise the result is empty, as it is for commits no
        // branch points at.
        if (branchLabeler.branchNamesByCommitName.containsKey(node.getName()) && !branchLabeler.defaultBranchName.equals(headCommitToBranchName.get(node.getName()))) {
            return Optional.empty();
        }
        return Optional.ofNullable(headCommitToBranchName.get(node.getName()));
    }

}
