/*
 * Narrows commit-associated entries to those whose commit lies on a tracked set of branches, then
 * passes the kept entries to a wrapped filter. The entries are walked from last to first. Each
 * kept entry adds the branches of its parent commits to the set, so a branch reached through a
 * parent also admits entries earlier in the list. The wrapped filter sees the kept entries in
 * reversed order, and its output is reversed back.
 */
package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This filter wraps another commit filter to collect branches when needed. Only entries on one of the collected
 * branches are kept, and the branches of their parent commits are added to the collected branches.
 */
public class BranchCollectingFilter<T extends CommitAssociatedObjectBase> implements ICommitFilter<T> {

    /**
     * Mutated by filter. The caller's set is stored as is, so it must be modifiable, and it keeps
     * growing across calls.
     */
    private final Set<String> branches;

    private final ICommitFilter<T> commitFilter;

    private CommitDescriptorIndex commitDescriptorIndex;

    public BranchCollectingFilter(Set<String> branches, ICommitFilter<T> commitFilter,
            CommitDescriptorIndex commitDescriptorIndex) {
        this.branches = branches;
        this.commitFilter = commitFilter;
        this.commitDescriptorIndex = commitDescriptorIndex;
    }

    @Override
    public List<T> filter(List<T> entries) throws StorageException {
        // The descriptor list is read by position i below, so it must hold one descriptor
        // (possibly null) per entry, in the same order.
        List<ParentedCommitDescriptor> parentedCommits = commitDescriptorIndex
                .getCommits(CollectionUtils.map(entries, entry -> entry.getCommit()));

        List<T> newFilteredEntries = new ArrayList();
        // Example: branches {main}, entries [x on dev, y on main whose parent is on dev]. y is
        // visited first and adds dev, so x is kept as well.
        for (int i = entries.size() - 1; i >= 0; i--) {
            T entry = entries.get(i);
            if (branches.contains(entry.getCommit().getBranchName())) {
                if (parentedCommits.get(i) != null) {
                    ParentedCommitDescriptor parentedEntry = parentedCommits.get(i);

                    for (CommitDescriptor commitDescriptor : parentedEntry.getParentCommits()) {
                        branches.add(commitDescriptor.getBranchName());
                    }
                }
                newFilteredEntries.add(entry);
            }
        }

        return CollectionUtils.reverse(commitFilter.filter(newFilteredEntries));
    }
}
