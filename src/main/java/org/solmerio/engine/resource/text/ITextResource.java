package org.solmerio.engine.resource.text;

import org.solmerio.engine.resource.IResource;
import org.solmerio.lib.commons.clone.DeepCloneException;

/**
 * A resource whose elements are texts.
 */
public interface ITextResource extends IResource {

	/** {@inheritDoc} */
	@Override
	ITextResource[] getChildren();

	/** {@inheritDoc} */
	@Override
	ITextResource deepClone() throws DeepCloneException;
}
