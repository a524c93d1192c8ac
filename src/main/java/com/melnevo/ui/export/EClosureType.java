package com.melnevo.ui.export;

/** Known closure types that are ambiguous. */
public enum EClosureType {
	/** {@link EClosureType} for numbers. */
	NUMBER("number"),

	/** {@link EClosureType} for strings. */
	STRING("string"),

	/** {@link EClosureType} for booleans. */
	BOOLEAN("boolean"),

	/**
	 * Default type if an annotated complex object is exported. Note that the
	 * internal structure is lost in that case.
	 */
	OBJECT("Object");

	/**
	 * This name is written verbatim into Closure type annotations: primitives are lowercase and
	 * Object is capitalised.
	 */
	private final String typeName;

	private EClosureType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}
}
