package org.solmerio.engine.resource.build;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * Base class for element factories. In contrast to a standard
 * {@link SolmeRioProcessorBase}, this makes the object returned from the
 * {@link #process()} method itself an {@link IElementFactory} without
 * instantiating a separate object.
 */
public abstract class ElementFactoryBase extends SolmeRioProcessorBase implements
		IElementFactory, IDeepCloneable {

	/** {@inheritDoc} */
	@Override
	public IElementFactory process() {
		// The processor is its own factory, so the pipeline passes this very instance on as the
		// result.
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public IDeepCloneable deepClone() {
		// Returns this instance rather than a copy, so every holder of a clone shares one factory.
		return this;
	}
}
