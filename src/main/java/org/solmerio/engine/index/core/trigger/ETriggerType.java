package org.solmerio.engine.index.core.trigger;

/** The kinds of triggers. */
public enum ETriggerType {

	/** A trigger that runs a block (processor configuration) on the deltas of its input stores. */
	BLOCK,

	/** A trigger implemented as a Java class with full access to the storage system. */
	PRIVILEGED
}
