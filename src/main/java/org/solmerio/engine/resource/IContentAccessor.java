package org.solmerio.engine.resource;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Gives access to the content of one element, wherever it is stored.
 */
public interface IContentAccessor {

	/** Returns the uniform path of the element. */
	String getUniformPath();

	/** Returns the location of the element (e.g. its file path). */
	String getLocation();

	/** Returns the content. */
	byte[] getContent() throws SolmeRioException;

	/** Returns an accessor for the element at the path relative to this one. */
	IContentAccessor createRelative(String relativePath) throws SolmeRioException;

	/** Returns the uniform path of the element at the path relative to this one. */
	String createRelativeUniformPath(String relativePath) throws SolmeRioException;
}
