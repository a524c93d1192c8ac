/*
 * Supplies ValueIndexBase's two byte converters through Java serialization with StorageUtils,
 * leaving subclasses to fix the value type. ChangeTrackingValueIndexBase and the dynamically named
 * project index base build on it.
 */
package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Value index that stores its values with Java serialization. */
public abstract class SerializationBasedValueIndexBase<T extends Serializable> extends ValueIndexBase<T> {

	/** Constructor. */
	protected SerializationBasedValueIndexBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(T value) throws StorageException {
		// Each value becomes one serialized byte array, so getValues and getEntriesStartingWith
		// deserialize every entry they return.
		return StorageUtils.serialize(value);
	}

	/** {@inheritDoc} */
	@Override
	protected T byteArrayToValue(byte[] bytes) throws StorageException {
		return StorageUtils.deserialize(bytes);
	}
}
