package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index which contains all key deltas.
 * 
 * The value is a {@link KeyDelta} object.
 */
@AIndex(name = DeltaIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class DeltaIndex extends SerializationBasedValueIndexBase<KeyDelta>
		implements IGlobalIndex {

	/** {@link IIndex#getName()}. */
	public static final String INDEX_NAME = "delta";

	/** Constructor. */
	public DeltaIndex(IStore store) {
		// Values are Java-serialized KeyDelta objects, so changing KeyDelta's fields or
		// serialVersionUID can make stored entries unreadable.
		super(store);
	}
}
