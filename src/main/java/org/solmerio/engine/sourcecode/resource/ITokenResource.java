package org.solmerio.engine.sourcecode.resource;

import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.lib.commons.clone.DeepCloneException;

/**
 * A resource whose elements are source code files.
 */
public interface ITokenResource extends ITextResource {

	/** {@inheritDoc} */
	@Override
	ITokenResource[] getChildren();

	/** {@inheritDoc} */
	@Override
	ITokenResource deepClone() throws DeepCloneException;
}
