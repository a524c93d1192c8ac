package org.solmerio.engine.persistence.index.keyed;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;

/** Describes the objects of a {@link KeyedObjectIndexBase}: their ids, attributes and storage form. */
public interface IKeyedObjectDescriber<T> {

	/** Returns the id of the object. */
	String getId(T object);

	/** Returns the names of the object's attributes. */
	List<String> getKeys(T object);

	/** Returns the accessor of the attribute's value (as text, <code>null</code> if unset). */
	Function<T, String> getValueAccessor(String key);

	/** Returns the type of the attribute. */
	EKeyedObjectType getType(String key);

	/** Returns the stored form of the object. */
	byte[] serialize(T object) throws StorageException;

	/** Returns the object of its stored form. */
	T deserialize(byte[] value) throws StorageException;
}
