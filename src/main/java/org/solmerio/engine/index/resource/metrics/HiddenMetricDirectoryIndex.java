package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The aggregated values of the hidden metrics, by uniform path. */
@AIndex(name = "hidden-metrics-dir", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class HiddenMetricDirectoryIndex extends MetricDirectoryIndex {

	/** Constructor. */
	public HiddenMetricDirectoryIndex(IStore store) {
		super(store);
	}
}
