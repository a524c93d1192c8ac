package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index of the meta data of a partition (global or project), such as its
 * schema, its storage version or a project's configuration. Each value is
 * stored under the name of its class, so there is one value per class.
 */
@AIndex(name = MetaIndex.INDEX_NAME)
public class MetaIndex extends IndexBase implements IGlobalIndex, IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "_meta";

	/** Constructor. */
	public MetaIndex(IStore store) {
		super(store);
	}

	/** Returns the value stored for the class or <code>null</code>. */
	public <T extends Serializable> T getValue(Class<T> valueClass) throws StorageException {
		return valueClass.cast(StorageUtils.deserialize(store.getWithString(valueClass.getName())));
	}

	/** Stores the value for the class. */
	public <T extends Serializable> void setValue(T value, Class<T> valueClass) throws StorageException {
		store.putWithString(valueClass.getName(), StorageUtils.serialize(value));
	}
}
