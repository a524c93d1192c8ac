package org.solmerio.engine.abap;

/**
 * The XML elements of the exported table of class method includes: one {@link #item} per include,
 * with its name, the offset of its lines in the class source and its first line.
 */
public enum EMethodIncludeFields {

	/** The record element. */
	item,

	/** The include name. */
	INCNAME,

	/** The line offset of the include in the class source. */
	OFFSET,

	/** The first line of the method in the include. */
	START_LINE
}
