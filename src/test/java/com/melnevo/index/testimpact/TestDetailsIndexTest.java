package com.melnevo.index.testimpact;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;

/** The test details of a partition, as a test list upload of each commit sets them. */
public class TestDetailsIndexTest {

	/** A re-uploaded test keeps the time of its last change; a changed one takes the new commit's. */
	@Test
	public void testOnlyChangedTestsAreStamped() throws Exception {
		TestDetailsIndex index = new TestDetailsIndex(new InMemoryStore());
		index.setTestDetails("TIA", new CommitDescriptor("default", 1000), "", testList("testAdd"));
		index.setTestDetails("TIA", new CommitDescriptor("default", 2000), "", testList("adds"));
		List<TestDetails> details = index.getTestDetails("TIA", List.of("t1", "t2"));
		assertEquals(1000, details.get(0).lastChangedTimestamp);
		assertEquals(2000, details.get(1).lastChangedTimestamp);
	}

	/** Returns the test list of two tests, the second one with the display name. */
	private static PairList<String, TestDetails> testList(String secondName) {
		PairList<String, TestDetails> list = new PairList<>();
		for (String name : List.of("testMul", secondName)) {
			TestDetails details = new TestDetails();
			details.externalId = "t" + (list.size() + 1);
			details.internalId = "t" + (list.size() + 1);
			details.displayName = name;
			list.add(details.internalId, details);
		}
		return list;
	}
}
