package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;

/** The history of the aggregated metric values of files and directories, per commit. */
@AIndex(name = "metric-trend")
public class MetricTrendIndex extends TrendIndexBase<Object[]> implements IProjectIndex {

	/** Constructor. */
	public MetricTrendIndex(IStore store) {
		super(store);
	}
}
