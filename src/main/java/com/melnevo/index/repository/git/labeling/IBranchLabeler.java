package com.melnevo.index.repository.git.labeling;

/**
 * Labels each commit node in the commit graph with its branchName. This is done, by evaluating the
 * successor/branch relations of each commit as well as read branch labels from existing info-file.
 * Manipulates the passed commit nodes and branch information lookup.
 */
public interface IBranchLabeler {

    /**
     * Assigns branches to the nodes of the graph
     */
    void setBranchLabelsForCommits();
}
