package org.solmerio.lib.commons.html;

/**
 * A block of CSS declarations (property: value) that pages refer to by a
 * class name. The JavaScript export maps it to a string (the class name).
 */
public class CSSDeclarationBlock {
	// only its type is referred to
}
