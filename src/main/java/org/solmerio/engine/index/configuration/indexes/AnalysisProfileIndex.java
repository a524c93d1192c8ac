package org.solmerio.engine.index.configuration.indexes;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of available analysis profiles. */
@AIndex(name = AnalysisProfileIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class AnalysisProfileIndex extends SerializationBasedValueIndexBase<AnalysisProfile>
		implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "analysis-profiles";

	/** Creates a new instance using the given store. */
	public AnalysisProfileIndex(IStore store) {
		// Values are stored in serialized form; the annotation options ask for this index to be
		// compressed and included in backups.
		super(store);
	}
}
