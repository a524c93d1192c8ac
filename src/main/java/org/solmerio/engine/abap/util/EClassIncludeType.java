package org.solmerio.engine.abap.util;

/**
 * The includes of an ABAP class pool. An include is named by the class name padded with '=' to 30
 * characters and the suffix of its type (e.g. "ZCL_A=========================CU").
 */
public enum EClassIncludeType {

	/** The public section. */
	CU,

	/** The protected section. */
	CO,

	/** The private section. */
	CI,

	/** A method implementation (CM001, CM002, ...). */
	CM,

	/** The class pool. */
	CP,

	/** The local type definitions. */
	CCDEF,

	/** The local implementations. */
	CCIMP,

	/** The macros. */
	CCMAC,

	/** The local test classes. */
	CCAU;

	/** The length of the padded class name in an include name. */
	public static final int PADDED_CLASS_NAME_LENGTH = 30;

	/** Returns whether the include name is an include of this type. */
	public boolean matches(String includeName) {
		if (includeName == null || includeName.length() <= PADDED_CLASS_NAME_LENGTH) {
			return false;
		}
		String suffix = includeName.substring(PADDED_CLASS_NAME_LENGTH);
		if (this == CM) {
			return suffix.matches("CM[0-9A-Z]{3}");
		}
		return suffix.equals(name());
	}
}
