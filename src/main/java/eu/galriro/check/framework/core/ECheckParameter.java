package eu.galriro.check.framework.core;

/**
 * What a check needs to be prepared in its context before it runs.
 */
public enum ECheckParameter {

	/** The shallow entities of the element. */
	ABSTRACT_SYNTAX_TREE,

	/** The resolution of variable types. */
	TYPE_RESOLUTION
}
