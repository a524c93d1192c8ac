package org.solmerio.lib.commons.serialization;

import java.io.IOException;

/**
 * Base of the entities of a Java serialization stream (class descriptions,
 * objects, strings, enum literals, arrays). Each entity has a handle in its
 * pool, by which other entities refer to it; handle 0 stands for null.
 */
public abstract class SerializedEntityBase {

	/** The pool the entity belongs to. */
	private final SerializedEntityPool pool;

	/** The handle of the entity in its pool. */
	private final int handle;

	/** Constructor: adds the entity to the pool. */
	protected SerializedEntityBase(SerializedEntityPool pool) {
		this.pool = pool;
		this.handle = pool.addEntity(this);
	}

	/** Returns the handle of the entity in its pool. */
	public int getHandle() {
		return handle;
	}

	/** Returns the pool. */
	protected SerializedEntityPool getPool() {
		return pool;
	}

	/** Writes the entity (its first occurrence in the stream) with the serializer. */
	protected abstract void serialize(SerializedEntitySerializer serializer) throws IOException;
}
