package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Simplified {@link CommitGraphNode} for the use in tests.
 */
public class TestCommitGraphNode extends CommitGraphNode {

    private final String commitMessage;

    private final long commitTimestamp;

    /**
     * Holds parent names in the same order as the parents list; addParent is the only method here
     * that appends to it.
     */
    private List<String> parentIds = new ArrayList<>();

    public TestCommitGraphNode(String name, String commitMessage, long commitTimestamp) {
        super(name);
        this.commitMessage = commitMessage;
        this.commitTimestamp = commitTimestamp;
    }

    @Override
    public long getCommitTimestamp() {
        return commitTimestamp;
    }

    @Override
    public String getCommitMessage() {
        return commitMessage;
    }

    /**
     * Links the edge in both directions, because the parent also gains this node as a successor,
     * which is what BranchLabeler's successor checks read. Parent order follows call order. The
     * method returns this for chaining, e.g. child.addParent(a).addParent(b).
     */
    public TestCommitGraphNode addParent(TestCommitGraphNode parent) {
        parents.add(parent);
        parentIds.add(parent.getName());
        parent.successors.add(this);
        return this;
    }

    @Override
    public RevCommit getCommit() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Edges exist only through addParent here, so building them from name maps is not supported.
     */
    @Override
    public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public AnyObjectId getCommitId() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String toString() {
        return "TestCommitGraphNode [commitMessage=" + commitMessage + ", commitTimestamp=" + commitTimestamp
                + ", branchName=" + branchName + ", parents=" + CollectionUtils.map(parents, parent -> parent.getName())
                + ", successors=" + CollectionUtils.map(successors, successor -> successor.getName()) + "]";
    }

    public List<String> getParentIds() {
        return parentIds;
    }

}
