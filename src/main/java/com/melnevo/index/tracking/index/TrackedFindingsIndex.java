package com.melnevo.index.tracking.index;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the tracked findings of each file, keyed by uniform path. */
@AIndex(name = TrackedFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TrackedFindingsIndex extends SerializationBasedValueIndexBase<ArrayList<TrackedFinding>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tracked-findings";

	/** Constructor. */
	public TrackedFindingsIndex(IStore store) {
		super(store);
	}
}
