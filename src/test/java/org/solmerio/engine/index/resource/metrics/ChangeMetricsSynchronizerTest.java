package org.solmerio.engine.index.resource.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the change metrics that {@link ChangeMetricsSynchronizer} stores for the files of a commit. */
public class ChangeMetricsSynchronizerTest {

	/**
	 * An edited file counts one change more than before; a file the commit moved continues the count of its
	 * origin, but not a file moved by an earlier commit; a new file counts one; a deleted file loses its values.
	 */
	@Test
	public void testChangeCountContinuesOverEditsAndMoves() throws Exception {
		CommitDescriptor earlier = new CommitDescriptor("main", 10);
		CommitDescriptor commit = new CommitDescriptor("main", 20);
		PairList<String, Double> counts = new PairList<>();
		counts.add("A.java", 2.0);
		counts.add("Old.java", 5.0);
		counts.add("Gone.java", 1.0);
		MetricsIndex previous = new MetricsIndex(new InMemoryStore());
		previous.setValues(counts, ChangeMetricsSynchronizer.CHANGE_COUNT_PARTITION);
		MetricsIndex current = new MetricsIndex(new InMemoryStore());
		current.setValues(counts, ChangeMetricsSynchronizer.CHANGE_COUNT_PARTITION);

		ChangeMetricsSynchronizer synchronizer = new ChangeMetricsSynchronizer();
		synchronizer.elementHistoryIndex = new ElementHistoryIndex(new InMemoryStore());
		synchronizer.elementHistoryIndex.setValue("New.java", new ElementHistoryEntry("Old.java", earlier, commit));
		synchronizer.elementHistoryIndex.setValue("A.java", new ElementHistoryEntry("X.java", earlier, earlier));
		synchronizer.changes = KeyDelta.fromStrings(Arrays.asList("A.java", "New.java", "C.java"),
				Arrays.asList("Gone.java"));
		synchronizer.commit = commit;
		synchronizer.setMetricsIndex(current, previous);
		synchronizer.process();

		List<String> paths = Arrays.asList("A.java", "New.java", "C.java", "Gone.java");
		assertEquals(Arrays.asList(3.0, 6.0, 1.0, null),
				current.getValues(MetricsIndex.buildPartitionAndPathList(
						Arrays.asList(ChangeMetricsSynchronizer.CHANGE_COUNT_PARTITION), paths)));
		assertEquals(20L, current.getValue(ChangeMetricsSynchronizer.LAST_CHANGE_PARTITION, "C.java"));
		assertNull(current.getValue(ChangeMetricsSynchronizer.LAST_CHANGE_PARTITION, "Gone.java"));
	}
}
