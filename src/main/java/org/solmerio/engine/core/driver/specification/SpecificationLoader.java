package org.solmerio.engine.core.driver.specification;

/**
 * Loader of the specifications of the blocks and processors that analyses
 * are built of. It is handed from the start through the runnables to the
 * places that compile triggers; subclasses load the specifications of a
 * product's bundles.
 */
public class SpecificationLoader {

	/** Constructor. */
	public SpecificationLoader() {
		// nothing to load for the engine alone
	}
}
