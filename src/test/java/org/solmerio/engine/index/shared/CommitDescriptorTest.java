package org.solmerio.engine.index.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Tests the key and string forms of {@link CommitDescriptor} and the order they give. */
public class CommitDescriptorTest {

	/** Compares two keys as the stores do: unsigned bytes, shorter prefix first. */
	private static int compareKeys(byte[] a, byte[] b) {
		return Arrays.compareUnsigned(a, b);
	}

	/**
	 * Branch-timestamp keys sort by branch, then by timestamp, so a scan from (branch, t1) to
	 * (branch, t2) covers exactly the commits of that branch in between; timestamp-branch keys sort
	 * by time across branches. Both forms read back to the same commit.
	 */
	@Test
	public void keysOrderAndReadBack() {
		CommitDescriptor a1 = new CommitDescriptor("a", 1000);
		CommitDescriptor a2 = new CommitDescriptor("a", 2000);
		CommitDescriptor ab1 = new CommitDescriptor("ab", 1500);
		CommitDescriptor b0 = new CommitDescriptor("b", 500);

		assertTrue(compareKeys(a1.toBranchTimestampKey(), a2.toBranchTimestampKey()) < 0);
		assertTrue(compareKeys(a2.toBranchTimestampKey(), ab1.toBranchTimestampKey()) < 0);
		assertTrue(compareKeys(a1.cloneWithIncrementedTimestamp().toBranchTimestampKey(),
				a2.toBranchTimestampKey()) < 0);
		assertTrue(compareKeys(b0.toTimestampBranchKey(), a1.toTimestampBranchKey()) < 0);
		assertTrue(compareKeys(a1.toTimestampBranchKey(), ab1.toTimestampBranchKey()) < 0);

		for (CommitDescriptor commit : Arrays.asList(a1, ab1, CommitDescriptor.latestOnBranch("x:y"))) {
			assertEquals(commit, CommitDescriptor.fromBranchTimestampKey(commit.toBranchTimestampKey()));
			assertEquals(commit, CommitDescriptor.fromTimestampBranchKey(commit.toTimestampBranchKey()));
		}
		assertEquals(8, CommitDescriptor.createUnbranchedDescriptor(7).toTimestampBranchKey().length);
	}

	/** The service call format is read back, for head commits, unbranched ones and branch names with ':'. */
	@Test
	public void stringFormsReadBack() {
		assertEquals("master:HEAD", CommitDescriptor.latestOnBranch("master").toServiceCallFormat());
		assertEquals("feature:x:42", new CommitDescriptor("feature:x", 42).toServiceCallFormat());
		for (CommitDescriptor commit : Arrays.asList(new CommitDescriptor("feature:x", 42),
				CommitDescriptor.latestOnBranch("master"), CommitDescriptor.createUnbranchedDescriptor(17))) {
			assertEquals(commit, CommitDescriptor.fromStringRepresentation(commit.toString()));
			assertEquals(commit, CommitDescriptor.fromJson(commit.toJson()));
		}
		assertTrue(CommitDescriptor.fromStringRepresentation("master:head").isHeadCommit());
	}

	/** Commits sort by time first and by branch for equal times, with the comparator too. */
	@Test
	public void naturalOrder() {
		CommitDescriptor b1 = new CommitDescriptor("b", 1);
		CommitDescriptor a2 = new CommitDescriptor("a", 2);
		CommitDescriptor b2 = new CommitDescriptor("b", 2);
		List<CommitDescriptor> commits = new ArrayList<>(Arrays.asList(b2, a2, b1));
		Collections.sort(commits);
		assertEquals(Arrays.asList(b1, a2, b2), commits);
		assertTrue(CommitDescriptor.BY_TIMESTAMP_COMPARATOR.compare(a2, b2) < 0);
	}
}
