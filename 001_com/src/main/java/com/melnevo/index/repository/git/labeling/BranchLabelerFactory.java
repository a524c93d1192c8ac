/*
 * Picks the branch labeler implementation from the NEW_GIT_BRANCH_LABELING feature toggle, handing
 * both the same commit-to-branch map, node map, branch heads and default branch name.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Creates the branch labeler selected by the feature toggle.
 */
public class BranchLabelerFactory {

    public static IBranchLabeler createBranchLabeler(Map<String, String> branchNamesByCommitName,
                                                     Map<String, CommitGraphNode> nodesByName, PairList<String, String> branchesWithHeadCommit, String defaultBranchName,
                                                     Predicate<String> isBranchIncluded, ILogger logger) {
        if (EFeatureToggle.NEW_GIT_BRANCH_LABELING.isEnabled()) {
            // BranchLabeler writes assigned labels into branchNamesByCommitName and removes
            // commits it cannot label, so the caller's map holds the result.
            return new BranchLabeler(branchNamesByCommitName, nodesByName, branchesWithHeadCommit, defaultBranchName, isBranchIncluded, logger);
        } else {
            // The isBranchIncluded predicate and logger are not passed here.
            return new OldBranchLabeler(branchNamesByCommitName, nodesByName, branchesWithHeadCommit, defaultBranchName);
        }
    }

}
