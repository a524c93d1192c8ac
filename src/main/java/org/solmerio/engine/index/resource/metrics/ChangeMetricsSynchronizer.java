package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the change metrics of the files added or changed by a commit in the
 * {@link MetricsIndex}: the number of commits that added or changed a file
 * (partition {@value #CHANGE_COUNT_PARTITION}) and the timestamp of its last
 * change (partition {@value #LAST_CHANGE_PARTITION}). The count continues the
 * one of the previous metrics index, for a file that the commit moved or copied
 * the one of its origin (as the element history tells). The values of deleted
 * files are removed.
 */
public class ChangeMetricsSynchronizer extends SolmeRioProcessorBase {

	/** The partition of the number of changes. */
	public static final String CHANGE_COUNT_PARTITION = "change-count";

	/** The partition of the timestamp of the last change. */
	public static final String LAST_CHANGE_PARTITION = "last-change";

	/** The delta of the content: the added, changed and deleted files. */
	public KeyDelta changes;

	/** The element history, telling the origin of moved and copied files. */
	public ElementHistoryIndex elementHistoryIndex;

	/** The commit of the changes. */
	public CommitDescriptor commit;

	/** The metrics index to write. */
	private MetricsIndex metricsIndex;

	/** The metrics index as it was before the commit. */
	private MetricsIndex previousMetricsIndex;

	/** Sets the metrics index to write and the metrics index as it was before the commit. */
	public void setMetricsIndex(MetricsIndex metricsIndex, MetricsIndex previousMetricsIndex) {
		this.metricsIndex = metricsIndex;
		this.previousMetricsIndex = previousMetricsIndex;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		metricsIndex.removeEntries(changes.getDeletedKeysAsStrings(), CHANGE_COUNT_PARTITION, LAST_CHANGE_PARTITION);
		PairList<String, Double> changeCounts = new PairList<>();
		PairList<String, Long> lastChanges = new PairList<>();
		for (String uniformPath : changes.getAddedOrChangedKeysAsStrings()) {
			Object previousCount = previousMetricsIndex.getValue(CHANGE_COUNT_PARTITION, getOriginPath(uniformPath));
			double count = 0;
			if (previousCount instanceof Number) {
				count = ((Number) previousCount).doubleValue();
			}
			changeCounts.add(uniformPath, count + 1);
			lastChanges.add(uniformPath, commit.getTimestamp());
		}
		metricsIndex.setValues(changeCounts, CHANGE_COUNT_PARTITION);
		metricsIndex.setValues(lastChanges, LAST_CHANGE_PARTITION);
		return null;
	}

	/** Returns the origin of the file if the commit moved or copied it, else its own path. */
	private String getOriginPath(String uniformPath) throws StorageException {
		ElementHistoryEntry entry = elementHistoryIndex.getValue(uniformPath);
		if (entry != null && entry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE
				&& entry.getCommit().equals(commit)) {
			return entry.getOriginPath();
		}
		return uniformPath;
	}
}
