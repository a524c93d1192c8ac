/*
 * Picks the labeler for the commit graph from the NEW_GIT_BRANCH_LABELING feature toggle, which is
 * read on every call. If it is enabled, the strategy-based BranchLabeler is used. Otherwise
 * OldBranchLabeler is used, which only labels branch heads and walks back through their parents.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Map;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Factory to create the branch labeler to be used, depending on the feature toggle.
 */
public class BranchLabelerFactory {

    public static IBranchLabeler createBranchLabeler(Map<String, String> branchNamesByCommitName, Map<String, CommitGraphNode> nodesByName,
                                                     PairList<String, String> branchesWithHeadCommit, String defaultBranchName, ILogger logger) {

        if (EFeatureToggle.NEW_GIT_BRANCH_LABELING.isEnabled()) {
            return new BranchLabeler(branchNamesByCommitName, nodesByName, branchesWithHeadCommit, defaultBranchName, logger);
        }

        // The old labeler takes no logger; all other arguments are passed on unchanged.
        return new OldBranchLabeler(branchNamesByCommitName, nodesByName, branchesWithHeadCommit, defaultBranchName);
    }

}
