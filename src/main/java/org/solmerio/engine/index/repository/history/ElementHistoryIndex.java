package org.solmerio.engine.index.repository.history;

import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores for each uniform path the last change of the element (kind of change and origin). */
@AIndex(name = ElementHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ElementHistoryIndex extends SerializationBasedValueIndexBase<ElementHistoryEntry> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "elementhistory";

	/** Constructor. */
	public ElementHistoryIndex(IStore store) {
		super(store);
	}
}
