package org.solmerio.engine.index.configuration.model;

/** Visibility of a configuration option in the UI, ordered from always shown to most hidden. */
public enum EConfigVisibility {

	/** Shown by default. */
	DEFAULT,

	/** Shown in the advanced settings. */
	ADVANCED,

	/** Shown to experts only. */
	EXPERT,

	/** Experimental options. */
	EXPERIMENTAL
}
