package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;
import java.util.regex.Matcher;

/**
 * Recommends the target branch parsed from the message of a merge commit.
 */
public class MergeMessageBasedRecommendationStrategy extends BranchRecommendationStrategyBase {

    public MergeMessageBasedRecommendationStrategy(BranchLabeler labeler) {
        super(labeler);
    }

    @Override
    public boolean canBeUsed(CommitGraphNode node) {
        return node.isMerge();
    }

    @Override
    public Optional<String> recommendBranchName(CommitGraphNode node) {
        return Optional.ofNullable(tryToGetBranchNameFromMergeMessage(node, branchLabeler));
    }

    /**
     * If successors branch is not set by incremental-info file, we assume, that we can relay on the
     * repository state for the branch labels. (Or first successor information as fall back).
     * Currently only applied for merges, as those commits merge a branch, which author wants to be
     * assimilated under a new name.
     * <p>
     * The message of a merge commit, shall be in form of 'merge branch A into B', which will be parsed
     * to branch B used for this merge commit.
     */
    static String tryToGetBranchNameFromMergeMessage(CommitGraphNode node, BranchLabeler branchLabeler) {

        String mergeMessage = node.getCommitMessage();
        // The pattern is shared with SuccessorMergeMessageBasedRecommendationStrategy.
        Matcher matcher = SuccessorMergeMessageBasedRecommendationStrategy.MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);

        // Only the first match is used, and group 2 is the target branch. For "merge branch A into
        // B" the result is B.
        if (matcher.find() && matcher.groupCount() == 2) {
            // The name is mapped to a known form, so "origin/B" can resolve to "B".
            return branchLabeler.lookupBranchName(matcher.group(2).trim());
        }

        return null;

    }

}
