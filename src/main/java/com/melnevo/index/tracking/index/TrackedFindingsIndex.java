package com.melnevo.index.tracking.index;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the tracked findings of each file, keyed by uniform path. */
public class TrackedFindingsIndex extends SerializationBasedValueIndexBase<ArrayList<TrackedFinding>>
		implements IProjectIndex {

	/** Constructor. */
	public TrackedFindingsIndex(IStore store) {
		super(store);
	}
}
