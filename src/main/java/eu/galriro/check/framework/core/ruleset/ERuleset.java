package eu.galriro.check.framework.core.ruleset;

/**
 * The rule sets checks can implement rules of.
 */
public enum ERuleset {

	/** The MISRA guidelines for C and C++. */
	MISRA
}
