/*
 * Holds content as a byte array in memory, with the uniform path also serving as its location.
 * Relative paths resolve against that path, but no relative content exists, so createRelative
 * always throws.
 */
package org.solmerio.engine.resource.scope.memory;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Content accessor for content held in memory.
 */
public class InMemoryContentAccessor implements IContentAccessor {

	/** The uniform path. */
	private final String uniformPath;

	/** The content. */
	private final byte[] content;

	/** Constructor. */
	public InMemoryContentAccessor(String uniformPath, byte[] content) {
		this.uniformPath = uniformPath;
		// The array is kept as passed, not copied, so later changes by the caller show through
		// getContent.
		this.content = content;
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocation() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent() {
		return content;
	}

	/** {@inheritDoc} */
	@Override
	public IContentAccessor createRelative(String relativePath) throws SolmeRioException {
		throw new SolmeRioException("No content for " + createRelativeUniformPath(relativePath) + " held in memory");
	}

	/** {@inheritDoc} */
	@Override
	public String createRelativeUniformPath(String relativePath) {
		// createRelative uses this only to name the resolved path in its error message.
		return UniformPathUtils.resolveRelativePath(uniformPath, relativePath);
	}
}
