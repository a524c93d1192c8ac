package org.solmerio.engine.core.core;

/**
 * Marker for objects that bundle parameters of a processor. Fields holding them
 * are annotated with {@link ASolmeRioParameterObject}.
 */
public interface ISolmeRioParameterObject {
	// marker interface
}
