package com.melnevo.index.merge_request;

import static com.melnevo.index.repository.ConnectorProjectTestUtils.insertCommit;
import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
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
		CommitDescriptor m1 = insertCommit(index, "master", 10);
		CommitDescriptor m2 = insertCommit(index, "master", 20, m1);
		CommitDescriptor f1 = insertCommit(index, "feature", 25, m2);
		CommitDescriptor m3 = insertCommit(index, "master", 30, m2);
		CommitDescriptor f2 = insertCommit(index, "feature", 35, f1);

		MergeBaseResolver.MergeParentInfo info = MergeBaseResolver.computeMergeParentInfo(f2, m3, index).get();

		assertEquals(m2, info.mergeBase);
		Set<CommitDescriptor> sourceCommits = info.ancestorsOfSource.stream()
				.map(commit -> new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()))
				.collect(Collectors.toSet());
		assertEquals(Set.of(f1, f2), sourceCommits);
	}

	/**
	 * The source merges two lines that both start at the merge base: the oldest commit that starts
	 * them is the first line's commit.
	 */
	@Test
	public void testOldestNonMergeChildOfMergedLines() throws Exception {
		CommitDescriptorIndex index = new CommitDescriptorIndex(new InMemoryStore());
		CommitDescriptor m1 = insertCommit(index, "master", 10);
		CommitDescriptor f1 = insertCommit(index, "feature", 20, m1);
		CommitDescriptor g1 = insertCommit(index, "side", 25, m1);
		CommitDescriptor m2 = insertCommit(index, "master", 30, m1);
		CommitDescriptor f2 = insertCommit(index, "feature", 35, f1, g1);

		MergeBaseResolver.MergeParentInfo info = MergeBaseResolver.computeMergeParentInfo(f2, m2, index).get();

		assertEquals(m1, info.mergeBase);
		CommitDescriptor oldest = info.oldestNonMergeChildInSourceHistory.get();
		assertEquals(f1, new CommitDescriptor(oldest.getBranchName(), oldest.getTimestamp()));
	}
}
