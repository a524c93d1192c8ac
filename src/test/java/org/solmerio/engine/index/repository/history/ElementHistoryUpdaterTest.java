/*
 * Checks that ElementHistoryUpdater writes history entries only for those stored changes whose
 * file keys are in its delta, and that an added file with an origin keeps its origin path and
 * commit. The test sets the updater's change index, delta and history index by direct field
 * assignment, all backed by in-memory stores, and then calls process.
 */
package org.solmerio.engine.index.repository.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Tests that the {@link ElementHistoryUpdater} records the changes of the scheduled commit (those in
 * its delta) only, moves with their origin.
 */
public class ElementHistoryUpdaterTest {

	/** An edit and a move of one commit end up in the element history. */
	@Test
	public void testEditAndMoveAreRecorded() throws Exception {
		CommitDescriptor origin = new CommitDescriptor("master", 100);
		CommitDescriptor commit = new CommitDescriptor("master", 200);
		ElementHistoryUpdater updater = new ElementHistoryUpdater();
		updater.changeIndex = new ProjectRepositoryChangeIndex(new InMemoryStore());
		// Three changes are stored, but C.java on feature at 300 is left out of the delta below,
		// so it is the control that must get no history entry.
		updater.changeIndex.addChangedFiles(Arrays.asList(
				new RepositoryChangeEntry("src/A.java", "r2", ERepositoryChangeType.EDIT, commit),
				new RepositoryChangeEntry("src/B.java", "r2", ERepositoryChangeType.ADD, commit, "old/B.java",
						origin),
				new RepositoryChangeEntry("src/C.java", "r3", ERepositoryChangeType.ADD,
						new CommitDescriptor("feature", 300))));
		// The keys are built by the same makeFileKey helper that the change index uses, from path,
		// revision and branch, and the second list passed to fromStrings is empty.
		updater.changesDelta = KeyDelta.fromStrings(Arrays.asList(
				RepositoryChangeIndexBase.makeFileKey("src/A.java", "r2", "master"),
				RepositoryChangeIndexBase.makeFileKey("src/B.java", "r2", "master")), Collections.emptyList());
		updater.elementHistoryIndex = new ElementHistoryIndex(new InMemoryStore());
		updater.process();

		ElementHistoryEntry edit = updater.elementHistoryIndex.getValue("src/A.java");
		assertEquals(ERepositoryChangeType.EDIT, edit.getChangeType());
		assertEquals(commit, edit.getCommit());
		assertNull(edit.getOriginPath());
		// The ADD carrying an origin path and commit is read back as a move: its origin comes from
		// the entry's extra arguments, while its commit is that of the change itself.
		ElementHistoryEntry move = updater.elementHistoryIndex.getValue("src/B.java");
		assertEquals("old/B.java", move.getOriginPath());
		assertEquals(origin, move.getOriginCommit());
		assertEquals(commit, move.getCommit());
		assertNull(updater.elementHistoryIndex.getValue("src/C.java"));
	}
}
