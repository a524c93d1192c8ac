package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;

/** Serialization-based project index that is stored under names chosen when it is opened. */
public abstract class SerializationBasedValueProjectIndexWithDynamicNameBase<T extends Serializable>
		extends SerializationBasedValueIndexBase<T> implements IProjectIndexWithDynamicName {

	/** The name the index was opened with. */
	private String name;

	/** Constructor. */
	protected SerializationBasedValueProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}
}
