package org.solmerio.engine.service.shared.data;

/** How a resolved task was resolved. */
public enum ETaskResolution {

	/** The task is not resolved. */
	NONE,

	/** The task was done. */
	DONE,

	/** The task turned out to be invalid. */
	INVALID,

	/** The task will not be done. */
	WONT_FIX
}
