package org.solmerio.engine.abap;

import java.io.Serializable;
import java.util.Locale;

/**
 * The name of an ABAP object that is unique among all objects of a system: the
 * object type and the (case-insensitive) object name, e.g. "CLAS:ZCL_FOO".
 */
public class UniqueAbapElementName implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The object name in upper case. */
	private final String objectName;

	/** The object type. */
	private final EAbapObjectType objectType;

	/** Constructor. */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType) {
		this.objectName = objectName.toUpperCase(Locale.ROOT);
		this.objectType = objectType;
	}

	/** Returns the object name in upper case. */
	public String getObjectName() {
		return objectName;
	}

	/** Returns the object type. */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	/** Returns the unique name, e.g. "CLAS:ZCL_FOO". */
	public String getUniqueName() {
		return objectType.name() + ":" + objectName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof UniqueAbapElementName
				&& getUniqueName().equals(((UniqueAbapElementName) other).getUniqueName());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return getUniqueName().hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getUniqueName();
	}
}
