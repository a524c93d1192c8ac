/*
 * Gives each subclassing strategy the BranchLabeler whose package-visible maps and lookups its
 * recommendations read.
 */
package com.melnevo.index.repository.git.labeling;

/**
 * Base class for easy extension possibility
 */
public abstract class BranchRecommendationStrategyBase implements IBranchRecommendationStrategy {

    protected final BranchLabeler branchLabeler;

    public BranchRecommendationStrategyBase(BranchLabeler branchLabeler) {
        this.branchLabeler = branchLabeler;
    }

}
