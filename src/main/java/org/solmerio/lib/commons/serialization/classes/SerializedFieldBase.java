package org.solmerio.lib.commons.serialization.classes;

/** A field of a serialized class description. */
public abstract class SerializedFieldBase {

	/** The name of the field. */
	private String name;

	/** Constructor. */
	protected SerializedFieldBase(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the type code of the field: B, C, D, F, I, J, S, Z for
	 * primitives, L for objects and [ for arrays.
	 */
	public abstract char getTypeCode();

	/** Returns whether the field holds a primitive value (else an object handle). */
	public boolean isPrimitive() {
		return getTypeCode() != 'L' && getTypeCode() != '[';
	}

	/** Returns the value of an instance whose value was never set. */
	public Object getDefaultValue() {
		switch (getTypeCode()) {
		case 'B':
			return (byte) 0;
		case 'C':
			return (char) 0;
		case 'D':
			return 0d;
		case 'F':
			return 0f;
		case 'I':
			return 0;
		case 'J':
			return 0L;
		case 'S':
			return (short) 0;
		case 'Z':
			return false;
		default:
			// object handle of null
			return 0;
		}
	}
}
