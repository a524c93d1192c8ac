/*
 * Stores one method as newly covered in partition unit at three commits on two branches, rolls
 * branch feature back to 2000, and reads the newly covered methods at each commit again.
 */
package com.melnevo.index.testgap.trend;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Rolls back the newly covered methods of one branch. */
public class NewlyCoveredMethodsIndexTest {

	/** The rollback of a branch drops its later entries and keeps those of the other branches. */
	@Test
	public void testRollbackKeepsOtherBranches() throws Exception {
		NewlyCoveredMethodsIndex index = new NewlyCoveredMethodsIndex(new InMemoryStore());
		List<String> partitions = Collections.singletonList("unit");
		MethodLocation method = new MethodLocation("src/A.java", new OffsetBasedRegion(0, 10));
		for (CommitDescriptor commit : Arrays.asList(new CommitDescriptor("feature", 1000), new CommitDescriptor(
				"feature", 3000), new CommitDescriptor("master", 3000))) {
			index.storeMethodsAsNewlyCovered(commit, "unit", Collections.singletonList(method));
		}

		// The map keys are branch names and the values timestamps: feature entries after 2000 go,
		// here the one at 3000, while master is not named.
		index.performRollback(Collections.singletonMap("feature", 2000L));

		Set<MethodLocation> expected = Collections.singleton(method);
		// The entry at 1000 lies before the rollback point of 2000, so it remains.
		assertEquals(expected, index.getNewlyCoveredMethodLocations(new CommitDescriptor("feature", 1000), partitions));
		assertEquals(Collections.emptySet(),
				index.getNewlyCoveredMethodLocations(new CommitDescriptor("feature", 3000), partitions));
		// Master at 3000 has the same timestamp as the dropped feature entry but keeps it, since
		// the rollback only applies to the branches in its map.
		assertEquals(expected, index.getNewlyCoveredMethodLocations(new CommitDescriptor("master", 3000), partitions));
	}
}
