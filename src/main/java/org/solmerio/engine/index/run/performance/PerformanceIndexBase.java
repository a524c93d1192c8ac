package org.solmerio.engine.index.run.performance;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the performance indexes, which record when the analysis state
 * (of a project, or of the maintenance jobs) changed.
 */
public abstract class PerformanceIndexBase extends SerializationBasedValueIndexBase<ArrayList<AnalysisState>> {

	/** Key of the list of state changes. */
	private static final String STATE_CHANGES_KEY = "state-changes";

	/** Constructor. */
	protected PerformanceIndexBase(IStore store) {
		super(store);
	}

	/** Records that the analysis state changed to the given state now. */
	public synchronized void setStateChange(EAnalysisState state) throws StorageException {
		ArrayList<AnalysisState> changes = new ArrayList<>(getStateChanges());
		changes.add(new AnalysisState(System.currentTimeMillis(), state));
		setValue(STATE_CHANGES_KEY, changes);
	}

	/** Returns the recorded state changes, oldest first. */
	public List<AnalysisState> getStateChanges() throws StorageException {
		List<AnalysisState> changes = getValue(STATE_CHANGES_KEY);
		if (changes == null) {
			return new ArrayList<>();
		}
		return changes;
	}
}
