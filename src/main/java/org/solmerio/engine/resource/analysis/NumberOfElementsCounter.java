package org.solmerio.engine.resource.analysis;

import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Stores the number of elements (1 per element) under the key "elements", to be summed up.
 */
public class NumberOfElementsCounter extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) {
		element.setValue("elements", 1.0);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { "elements" };
	}
}
