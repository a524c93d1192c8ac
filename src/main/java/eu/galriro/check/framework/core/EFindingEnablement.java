package eu.galriro.check.framework.core;

/**
 * The enablement (severity) of findings.
 */
public enum EFindingEnablement {

	/** Severity as the analysis decides. */
	AUTO,

	/** Red findings. */
	RED,

	/** Yellow findings. */
	YELLOW,

	/** The check is off. */
	OFF
}
