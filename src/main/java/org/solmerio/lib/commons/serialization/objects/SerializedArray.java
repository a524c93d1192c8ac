package org.solmerio.lib.commons.serialization.objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;

/**
 * A serialized array: its class (e.g. "[I") and its elements (boxed
 * primitives, or Integer handles for objects).
 */
public class SerializedArray extends SerializedEntityBase {

	/** The handle of the array's class description. */
	private final int classHandle;

	/** The elements. */
	private final List<Object> elements = new ArrayList<>();

	/** Constructor: adds the array to the pool. */
	public SerializedArray(int classHandle, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the elements. */
	public List<Object> getElements() {
		return elements;
	}

	/** {@inheritDoc} */
	@Override
	protected void serialize(SerializedEntitySerializer serializer) throws IOException {
		serializer.writeArray(this);
	}
}
