package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.IStore;

/** The performance index of the maintenance jobs, which belong to no project. */
@AIndex(name = "global-performance")
public class GlobalPerformanceIndex extends PerformanceIndexBase implements IGlobalIndex {

	/** Constructor. */
	public GlobalPerformanceIndex(IStore store) {
		super(store);
	}
}
