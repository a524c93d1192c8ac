/*
 * Wraps the supplied store in a ConvenientStore that subclasses share, and takes each index's name
 * from the @AIndex annotation on its runtime class, so every concrete subclass needs that
 * annotation.
 */
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for all indices.
 */
public abstract class IndexBase implements IStorageIndex {

	/** Backing store for this index. */
	protected final ConvenientStore store;

	/** Constructor. */
	protected IndexBase(IStore store) {
		this.store = new ConvenientStore(store);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		@SuppressWarnings("unchecked")
		Class<? extends IndexBase> indexClass = (Class<? extends IndexBase>) getClass();

		// Checked first because getAnnotation would return null for an unannotated subclass.
		CCSMAssert.isTrue(indexClass.isAnnotationPresent(AIndex.class),
				"@AIndex annotation missing");
		AIndex indexAnnotation = indexClass.getAnnotation(AIndex.class);

		return indexAnnotation.name();
	}

}
