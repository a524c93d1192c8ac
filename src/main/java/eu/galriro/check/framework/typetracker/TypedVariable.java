package eu.galriro.check.framework.typetracker;

import java.io.Serializable;

/**
 * A variable with the name of its declared type.
 */
public class TypedVariable implements Serializable {

	/** Version used for serialization (method regions holding their parameters are stored). */
	private static final long serialVersionUID = 1L;

	/** The name of the variable. */
	private final String variableName;

	/** The name of the type as written in the declaration. */
	private final String typeName;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName) {
		this.variableName = variableName;
		this.typeName = typeName;
	}

	/** Returns the name of the variable. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the name of the type as written in the declaration. */
	public String getTypeName() {
		return typeName;
	}
}
