package com.melnevo.index.merge_request;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the merge base of a merge request found by {@link MergeBaseResolver}. */
public class MergeBaseResolverTest {

	/**
	 * A feature branch forks from master at m2 and master goes on: the merge base of the branch
	 * head and the master head is m2, and the source's own commits are those of the branch.
	 */
	@Test
	public void testMergeBaseOfForkedBranch() throws Exception {
		CommitDescriptorIndex index = new CommitDescriptorIndex(new InMemoryStore());
		CommitDescriptor m1 = insert(index, "master", 10);
		CommitDescriptor m2 = insert(index, "master", 20, m1);
		CommitDescriptor f1 = insert(index, "feature", 25, m2);
		CommitDescriptor m3 = insert(index, "master", 30, m2);
		CommitDescriptor f2 = insert(index, "feature", 35, f1);

		MergeBaseResolver.MergeParentInfo info = MergeBaseResolver.computeMergeParentInfo(f2, m3, index).get();

		assertEquals(m2, info.mergeBase);
		Set<CommitDescriptor> sourceCommits = info.ancestorsOfSource.stream()
				.map(commit -> new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()))
				.collect(Collectors.toSet());
		assertEquals(Set.of(f1, f2), sourceCommits);
	}

	/** Inserts a commit with the given parents and returns it. */
	private static CommitDescriptor insert(CommitDescriptorIndex index, String branch, long timestamp,
			CommitDescriptor... parents) throws Exception {
		CommitDescriptor commit = new CommitDescriptor(branch, timestamp);
		List<CommitDescriptor> parentList = parents.length == 0 ? Collections.emptyList() : List.of(parents);
		index.insertCommit(new ParentedCommitDescriptor(commit, parentList));
		return commit;
	}
}
