package org.solmerio.lib.commons.serialization.classes;

/** A field of a primitive type (given by its type code, e.g. 'I' for int). */
public class SerializedPrimitiveField extends SerializedFieldBase {

	/** The type code. */
	private final char typeCode;

	/** Constructor. */
	public SerializedPrimitiveField(String name, char typeCode) {
		super(name);
		this.typeCode = typeCode;
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return typeCode;
	}
}
