package com.melnevo.index.external;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.store.IStore;

/** Base class of the indexes of external uploads whose commit information names the commit it belongs to. */
public abstract class CommitAssociatedExternalUploadIndexBase<T extends CommitAssociatedObjectBase>
		extends ExternalUploadIndexBase<T> {

	/** Constructor. */
	protected CommitAssociatedExternalUploadIndexBase(IStore store) {
		super(store);
	}
}
