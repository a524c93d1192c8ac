package org.solmerio.lib.commons.serialization.objects;

import java.io.IOException;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;

/** A serialized string. */
public class SerializedStringObject extends SerializedEntityBase {

	/** The value. */
	private String value;

	/** Constructor: adds the string to the pool. */
	public SerializedStringObject(String value, SerializedEntityPool pool) {
		super(pool);
		this.value = value;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Sets the value. */
	public void setValue(String value) {
		this.value = value;
	}

	/** {@inheritDoc} */
	@Override
	protected void serialize(SerializedEntitySerializer serializer) throws IOException {
		serializer.writeString(this);
	}
}
