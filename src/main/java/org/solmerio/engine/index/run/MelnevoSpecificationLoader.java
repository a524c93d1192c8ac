package org.solmerio.engine.index.run;

import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;

/** The specification loader of the server, covering the blocks of the configured bundles. */
public class MelnevoSpecificationLoader extends SpecificationLoader {

	/** The configuration of the loaded bundles. */
	private final BundlesConfiguration bundlesConfiguration;

	/** Constructor. */
	public MelnevoSpecificationLoader(BundlesConfiguration bundlesConfiguration) {
		this.bundlesConfiguration = bundlesConfiguration;
	}

	/** Returns the configuration of the loaded bundles. */
	public BundlesConfiguration getBundlesConfiguration() {
		return bundlesConfiguration;
	}
}
