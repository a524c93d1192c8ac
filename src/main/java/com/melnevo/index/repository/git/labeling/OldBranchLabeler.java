package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Map;
import java.util.function.BiConsumer;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Algorithm to be applied on all commits and determine which branch it is most likely on.
 */
public class OldBranchLabeler implements IBranchLabeler {

    private Map<String, String> branchNamesByCommitName;
    private Map<String, CommitGraphNode> nodesByName;
    private PairList<String, String> branchesWithHeadCommit;
    private String defaultBranchName;

    public OldBranchLabeler(Map<String, String> branchNamesByCommitName, Map<String, CommitGraphNode> nodesByName,
                            PairList<String, String> branchesWithHeadCommit, String defaultBranchName){
        this.branchNamesByCommitName = branchNamesByCommitName;
        this.nodesByName = nodesByName;
        this.branchesWithHeadCommit = branchesWithHeadCommit;
        this.defaultBranchName = defaultBranchName;
    }

    /**
     * Walks the commit graph starting from the root commits and sets branch name for as many commits as possible.
     */
    @Override
    public void setBranchLabelsForCommits() {
        // 1. if we have head commit of branch then label with branch name
        processBranchesWithHeadCommit(branchesWithHeadCommit, nodesByName, (name, node) -> {
            // Every head is labelled before any walk starts, so a walk for one branch stops at the
            // head of another non-default branch.
            node.setBranchName(name);
            // Both the node and the caller's map receive the label.
            branchNamesByCommitName.put(node.getName(), name);
        });

        // 2. for each head commit walk down the connected commits and assign the branch name
        processBranchesWithHeadCommit(branchesWithHeadCommit, nodesByName, (name, node) -> {
            // The walk starts at a parent, preferring one already on this branch, otherwise the
            // first parent.
            node = getParentNodeWithBranch(node, name);
            // Non-default branches never overwrite a label, so the earliest branch in the list
            // claims shared history. The default branch overwrites and walks until no parent is
            // found.
            while (shouldSetBranchName(node, name)) {
                node.setBranchName(name);
                branchNamesByCommitName.put(node.getName(), name);

                node = getParentNodeWithBranch(node, name);
            }
        });
    }


    /**
     * A null result ends the walk in shouldSetBranchName.
     */
    private static CommitGraphNode getParentNodeWithBranch(CommitGraphNode node, String branchName) {
        for (CommitGraphNode parent : node.getParents()) {
            if (branchName.equals(parent.getBranchName())) {
                return parent;
            }
        }
        // if we end up here there is no parent having the same branch name
        return node.getFirstParent();
    }


    /**
     * A commit may be reached from several branches. A commit keeps the first
     * branch assigned to it, except for the default branch (e.g., master/main),
     * which always wins. Thus, if the current branch is the default branch we
     * continue with assigning the commits to that branch.
     */
    private boolean shouldSetBranchName(CommitGraphNode node, String branchName) {
        return node != null && (node.getBranchName() == null || branchName.equals(defaultBranchName));
    }


    private static void processBranchesWithHeadCommit(PairList<String, String> branchesWithEndCommit,
                                                      Map<String, CommitGraphNode> nodesByName, BiConsumer<String, CommitGraphNode> consumer) {
        for (int i = 0; i < branchesWithEndCommit.size(); i++) {
            String branchName = branchesWithEndCommit.getFirst(i);
            CommitGraphNode node = nodesByName.get(branchesWithEndCommit.getSecond(i));
            // Every head commit must exist in nodesByName.
            CCSMAssert.isNotNull(node, "Expected commit " + branchesWithEndCommit.getSecond(i)
                    + " on branch " + branchName + " to exist.");
            consumer.accept(branchName, node);
        }
    }
}
